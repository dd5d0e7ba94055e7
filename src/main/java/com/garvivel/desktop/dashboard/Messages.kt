/*
 * Supplies the dashboard's fixed table of user-interface strings by overriding the table property
 * of MessageCatalog. The map is filled once, on the first read of table, and that same instance is
 * returned on every later read. Each key is an exact source string and each value is the text to
 * use for it. Most values equal their keys, while a few replace a product name, a web address or a
 * short token. One entry, under the empty key, carries gettext-style header fields instead of
 * display text.
 */
package com.garvivel.desktop.dashboard

import com.garvivel.a.a.MessageCatalog
import proguard.annotation.Keep

@Keep
class Messages : MessageCatalog() {

    /**
     * Kotlin's lazy defaults to synchronized initialization, so threads that read table at the
     * same moment still see a single map built once. Lookups use HashMap equality on the whole
     * string, so case, accents, trailing spaces, newlines and the Unicode spaces and apostrophes
     * written as escapes must match character for character.
     */
    override val table: Map<String, Any> by lazy {
        // Insertion order does not matter for lookups. A key put twice keeps only the later value
        // with no warning, so a new entry needs a key not already present below. apply hands back
        // the filled map itself, which lazy then stores as the value of table.
        HashMap<String, Any>().apply {
            // Each header field ends in a newline, and the literals are joined with plus. The
            // plural rule picks form 0 when n is 0 or 1 and form 1 from n = 2 upward, giving the
            // two forms declared by nplurals.
            put("",
                    "Project-Id-Version: dashboard 1.0\n" +
                            "Report-Msgid-Bugs-To: support@vendor.example\n" +
                            "PO-Revision-Date: 2016-11-30 18:06+0100\n" +
                            "Last-Translator: Automatically generated\n" +
                            "Language-Team: none\n" +
                            "Language: fr\n" +
                            "MIME-Version: 1.0\n" +
                            "Content-Type: text/plain; charset=UTF-8\n" +
                            "Content-Transfer-Encoding: 8bit\n" +
                            "Plural-Forms: nplurals=2; plural=(n > 1);\n")
            // This is an identity entry: the lookup returns the key text unchanged, so this
            // English key stays in English.
            put("Invalid license", "Invalid license")
            put("• Vous pourrez ensuite laisser l’application entre les mains de votre enfant.", "• Vous pourrez ensuite laisser l’application entre les mains de votre enfant.")
            // Unlike most entries, the value names a different product than the key.
            // OSBridgeImpl.init passes this same key string when it sets the window title.
            put("Garvivel Digital Coach", "SFR Family Teens")
            put("Mot de passe incorrect", "Mot de passe incorrect")
            put("La création du compte a échoué", "La création du compte a échoué")
            // The trailing newline belongs to the key, so the same words without it find no entry.
            put("Bienvenue dans\n", "Bienvenue dans\n")
            put("Copyright © Garvivel 2021", "Copyright © Garvivel 2021")
            // The escaped no-break space before the colon is part of the key, so text typed with
            // an ordinary space will not match.
            put("Date de Naissance\u00a0:", "Date de Naissance\u00a0:")
            put("Configurer", "Configurer")
            // For web-address keys the value is a different address, so the key serves only to
            // find the entry and the value is what gets returned.
            put("https://www.garvivel.com/fr/contact/", "https://www.vendor.example/fr/contact/")
            put("Choisissez quel(s) profil(s) enfant(s) utiliser sur cet ordinateur:", "Choisissez quel(s) profil(s) enfant(s) utiliser sur cet ordinateur:")
            // Three keys in this table start with this same phrase and differ only by the trailing
            // word or by the capital A of Application. Each one is its own entry.
            put("Démarrage de l\u02bcapplication impossible", "Démarrage de l\u02bcapplication impossible")
            put("SFR Family | Contrôle Parental", "SFR Family | Contrôle Parental")
            put("Connexion…", "Connexion…")
            put("Nom de l\u02bcenfant\u00a0:", "Nom de l\u02bcenfant\u00a0:")
            put("Vous n\u02bcavez pas de compte parent ?", "Vous n\u02bcavez pas de compte parent ?")
            put("Sessions", "Sessions")
            put("Démarrage de l\u02bcApplication", "Démarrage de l\u02bcApplication")
            put("Le compte est en cours de création…", "Le compte est en cours de création…")
            // Here the key is a short token rather than a sentence, and the value is that token
            // with a language suffix appended.
            put("signup", "signup-fr")
            put("Inscrivez-vous dès maintenant", "Inscrivez-vous dès maintenant")
            put("Quitter", "Quitter")
            // The leading space is kept in both key and value, so a lookup must include it.
            put(" et en vous connectant avec le même compte parent.", " et en vous connectant avec le même compte parent.")
            // The trailing space is likewise part of the key.
            put("Choisir un compte ", "Choisir un compte ")
            put("Connectez-vous avec votre compte parent", "Connectez-vous avec votre compte parent")
            put("Une fois l’installation terminée, retrouvez les usages et configurez des règles si nécessaire depuis votre appareil en installant ", "Une fois l’installation terminée, retrouvez les usages et configurez des règles si nécessaire depuis votre appareil en installant ")
            put("Que souhaitez-vous faire ?", "Que souhaitez-vous faire ?")
            put("J'accepte de recevoir les informations commerciales de Garvivel par voie électronique", "J'accepte de recevoir les informations commerciales de Garvivel par voie électronique")
            put("Profil partagé", "Profil partagé")
            put("Définissez en deux minutes les premières règles pour votre enfant.", "Définissez en deux minutes les premières règles pour votre enfant.")
            put("Qui utilise cet équipement ?", "Qui utilise cet équipement ?")
            put("https://www.garvivel.com/fr/cgu/pack/", "https://www.vendor.example/fr/cgu/pack/")
            // The whole sentence is the key, so any change in its wording misses this entry. Only
            // the product name differs in the value.
            put("Vous disposez bien d’un compte Premium pour le service Garvivel Digital Coach, mais vous ne pouvez pas utiliser le service tant que vous n’avez pas validé votre e-mail parent.", "Vous disposez bien d’un compte Premium pour le service SFR Family, mais vous ne pouvez pas utiliser le service tant que vous n’avez pas validé votre e-mail parent.")
            put("Création du compte", "Création du compte")
            put("Veuillez cliquer sur le lien dans le mail pour activer votre compte Parents", "Veuillez cliquer sur le lien dans le mail pour activer votre compte Parents")
            put("Une fille", "Une fille")
            put("https://www.garvivel.com/fr/tutoriel-parent/", "https://www.vendor.example/partner/tutoriel-parent/")
            put("Utilisez votre compte Parents pour connecter tous les appareils de la famille", "Utilisez votre compte Parents pour connecter tous les appareils de la famille")
            // Both the host and the path differ between key and value.
            put("https://parents.garvivel.com/", "https://portal.partner.example/login")
            put("Installation", "Installation")
            put("Verify that the service is running and no security software is interfering.", "Verify that the service is running and no security software is interfering.")
            put("Créer un compte Parents", "Créer un compte Parents")
            put("Connexion perdue", "Connexion perdue")
            put("Vous avez déjà un compte parent ?", "Vous avez déjà un compte parent ?")
            put("Ajouter un enfant", "Ajouter un enfant")
            put("le champs ‘nom’ est requis", "le champs ‘nom’ est requis")
            // This entry ends in a newline in both key and value, and the product name is swapped
            // as in the other long entries.
            put("Votre période d’essai gratuite de Garvivel Digital Coach est à présent terminée.\n", "Votre période d’essai gratuite de SFR Family est à présent terminée.\n")
            put("Supprimez un appareil dans la gestion des licenses.", "Supprimez un appareil dans la gestion des licenses.")
            put("Terminer", "Terminer")
            put("Démarrage de l\u02bcapplication", "Démarrage de l\u02bcapplication")
            put("Créer mon compte", "Créer mon compte")
            put("Échec de connexion au service.", "Échec de connexion au service.")
            put("Choisissez un enfant existant\u00a0:", "Choisissez un enfant existant\u00a0:")
            put("Période d’essai expirée", "Période d’essai expirée")
            put("Invité", "Invité")
            put("https://www.garvivel.com/fr/connexion/mot-de-passe/oublie/", "https://www.vendor.example/fr/connexion/mot-de-passe/oublie/")
            put(". Pensez à bien la télécharger sur votre mobile.", ". Pensez à bien la télécharger sur votre mobile.")
            put("Mot de passe oublié ?", "Mot de passe oublié ?")
            put("Plusieurs membres de la famille", "Plusieurs membres de la famille")
            // A second key further down differs from this one only by a missing accent, and each
            // spelling finds only its own entry.
            put("Précédent", "Précédent")
            put("En attente du service", "En attente du service")
            put("Nous avons envoyé un mail d‘activation à\u00a0:", "Nous avons envoyé un mail d‘activation à\u00a0:")
            put("Retour", "Retour")
            put("J'accepte les ", "J'accepte les ")
            put("Conditions Générales d'Utilisation", "Conditions Générales d'Utilisation")
            put("Compte parent non reconnu.", "Compte parent non reconnu.")
            put("Connectez-vous dès maintenant", "Connectez-vous dès maintenant")
            put("Vous pouvez associer le profil d\u02bcun enfant existant à ce nouvel équipement ou créer un nouveau compte enfant\u00a0:", "Vous pouvez associer le profil d\u02bcun enfant existant à ce nouvel équipement ou créer un nouveau compte enfant\u00a0:")
            put("Qui va utiliser cet équipement ?", "Qui va utiliser cet équipement ?")
            put("Quand votre enfant utilisera cet appareil, vous obtiendrez des rapports personnalisés concernant ses activités et pourrez recevoir ses demandes\u00a0:", "Quand votre enfant utilisera cet appareil, vous obtiendrez des rapports personnalisés concernant ses activités et pourrez recevoir ses demandes\u00a0:")
            put("Connexion au service…", "Connexion au service…")
            put("Votre compte Garvivel a été verrouillé", "Votre compte Garvivel a été verrouillé")
            put("Configurer les autres sessions de l'ordinateur qui ne sont pas encore associées à un compte enfant\u00a0:", "Configurer les autres sessions de l'ordinateur qui ne sont pas encore associées à un compte enfant\u00a0:")
            put("Mot de passe", "Mot de passe")
            put("Pas de protection", "Pas de protection")
            put("E-mail parent oublié ?", "E-mail parent oublié ?")
            put("Annuler", "Annuler")
            put("Votre compte n'a pas encore été activé.", "Votre compte n'a pas encore été activé.")
            put("Confirmation", "Confirmation")
            put("J'ai activé mon compte", "J'ai activé mon compte")
            // Key and value are both built from two joined literals, and the blank line between
            // the paragraphs is part of the key.
            put("Un nombre important de tentative d\u02bcauthentification sur votre compte avec le mauvais mot de passe on été détecté.\n\n" +
                    "Vous devez changer de mot de passe pour déverrouiller votre compte.", "Un nombre important de tentative d\u02bcauthentification sur votre compte avec le mauvais mot de passe on été détecté.\n\n" +
                    "Vous devez changer de mot de passe pour déverrouiller votre compte.")
            put("Veuillez patienter…", "Veuillez patienter…")
            put("Inscription réussie", "Inscription réussie")
            // Continue and Continuer are separate keys, and each maps to itself.
            put("Continue", "Continue")
            put("• Vous pourrez à tout moment modifier ces règles à distance depuis votre application parent ", "• Vous pourrez à tout moment modifier ces règles à distance depuis votre application parent ")
            put("Précedent", "Précedent")
            // The value keeps the key's single %s, so formatting the returned text still has one
            // argument slot to fill.
            put("Email send to %s", "Email send to %s")
            put("Créer un compte ", "Créer un compte ")
            put("• Créez un nouveau profil enfant ou ajoutez l’ordinateur à un profil existant.", "• Créez un nouveau profil enfant ou ajoutez l’ordinateur à un profil existant.")
            put("Check your mailbox!", "Check your mailbox!")
            // The guillemets enclose escaped no-break spaces, which must be present in the lookup
            // text.
            put("Vérifiez votre email ou cliquez sur «\u00a0Inscrivez-vous dès maintenant\u00a0»", "Vérifiez votre email ou cliquez sur «\u00a0Inscrivez-vous dès maintenant\u00a0»")
            put("• Si vous créez un nouveau profil, la protection Web «ado» sera automatiquement activé.", "• Si vous créez un nouveau profil, la protection Web «ado» sera automatiquement activé.")
            put("Changer de mot de passe", "Changer de mot de passe")
            put("Resend Activation Email", "Resend Activation Email")
            put("Création des profils", "Création des profils")
            put("Un garçon", "Un garçon")
            put(" et la ", " et la ")
            put("les autres ", "les autres ")
            put("Merci de vérifier votre mot de passe.", "Merci de vérifier votre mot de passe.")
            put("E-mail parent", "E-mail parent")
            put("Continuer", "Continuer")
            put("Politique de confidentialité", "Politique de confidentialité")
            put("Formulaire incomplet", "Formulaire incomplet")
            put("Reconnexion au service en cours…", "Reconnexion au service en cours…")
            put("Bienvenue !", "Bienvenue !")
            put("Enfant", "Enfant")
            put("Your license is no longer valid", "Your license is no longer valid")
            put("Nombre maximal d’appareils atteint avec votre compte.", "Nombre maximal d’appareils atteint avec votre compte.")
            put("https://www.garvivel.com/fr/politique-de-confidentialite/", "https://www.vendor.example/fr/politique-de-confidentialite/")
            // Like the entry for the window title, the value names a different product than the
            // key.
            put("Garvivel Parents", "SFR Family")
            put("Me connecter", "Me connecter")
        }
    }
}
