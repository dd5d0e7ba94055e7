/*
 * Parses rating label text in three formats, each found by its own pattern, into five scores for
 * sex, violence, language, chat and others, all starting at -1. The constructor runs each pattern
 * once and hands the parenthesised token list of the first match to applyLabels, with a token
 * pattern for that format. applyLabels sums per-token weights from five static tables and raises a
 * score only when its sum is positive, keeping the highest value seen across formats. Only sex and
 * violence are exposed through scoreFor, while toString shows all five.
 */
package com.garvivel.engine.logic

import com.garvivel.engine.Category
import java.util.regex.Pattern

/**
 * All the work happens during construction, and the scores are fixed afterwards because only the
 * init block and the private raise methods write them.
 */
class ContentRating(ratingText: String) {

    /**
     * -1 means no matched block gave this score a positive sum, and a score never ends up at 0
     * because only positive sums are applied.
     */
    private var sex: Float = -1f
    private var violence: Float = -1f
    private var language: Float = -1f

    /**
     * Chat and others are assigned in init rather than here, before any pattern runs, so they also
     * start at -1.
     */
    private var chat: Float

    private var others: Float

    init {
        chat = -1f
        others = -1f
        // Group 5 of each pattern is the whole run of label tokens inside the parentheses after
        // the ratings keyword, without the parentheses themselves.
        var matcher = icraPattern.matcher(ratingText)
        // find() takes only the first match, so a second block in the same format is ignored.
        if (matcher.find()) {
            val labelBlock = matcher.group(5)!!
            // The token pattern repeats the inner group of icraPattern, so sumWeights sees each
            // label, such as "va 1", as a single match.
            applyLabels(labelBlock, "(\\s?[clonv][a-z] [0-1])")
        }
        // Each format is checked on its own, so text carrying several formats combines them
        // through the raise methods.
        matcher = rsacPattern.matcher(ratingText)
        if (matcher.find()) {
            val labelBlock = matcher.group(5)!!
            // Tokens here are one letter and a level from 0 to 4, such as "v 3", which
            // violenceWeights maps to 0.3.
            applyLabels(labelBlock, "(\\s?[vsnl] [0-4])")
        }
        matcher = safesurfPattern.matcher(ratingText)
        if (matcher.find()) {
            val labelBlock = matcher.group(5)!!
            applyLabels(labelBlock, "(\\s?SS~~00[0-9a-zA-Z] [1-9])")
        }
    }

    /**
     * Each raise method keeps the larger value, so when several blocks set a score the strongest
     * sum wins instead of the sums being added.
     */
    private fun raiseSex(value: Float) {
        if (value > sex)
            sex = value
    }

    private fun raiseViolence(value: Float) {
        if (value > violence)
            violence = value
    }

    private fun raiseLanguage(value: Float) {
        if (value > language)
            language = value
    }

    private fun raiseChat(value: Float) {
        if (value > chat)
            chat = value
    }

    private fun raiseOthers(value: Float) {
        if (value > others)
            others = value
    }

    /**
     * Every category other than Porn and Violence gets -1, the same value as a score that no label
     * raised.
     */
    fun scoreFor(c: Category): Float =
        when (c) {
            Category.Porn -> sex
            Category.Violence -> violence
            else -> -1f
        }

    /**
     * Outside the raise methods, this is the only place that reads the language, chat and others
     * scores.
     */
    override fun toString(): String =
        "sex: ${sex}\tviolence: ${violence}\tlanguage: ${language}" +
                "\tchat: ${chat}\tothers: ${others}\t"

    /**
     * The same label block is scanned once per table, and a token missing from a table adds
     * nothing, so each table picks up only the tokens it knows. For example, "va 1 vb 1 na 1"
     * gives violence 0.11 + 0.11 = 0.22 and sex 0.16, while language, chat and others sum to 0 and
     * stay unchanged.
     */
    private fun applyLabels(str: String, regexp: String) {
        val sexRate = sumWeights(regexp, str, sexWeights)
        // A sum of 0, whether because no token is known or because only zero-weight tokens such as
        // "vz 0" appear, leaves the score as it was.
        if (sexRate > 0)
            raiseSex(sexRate)
        val violenceRate = sumWeights(regexp, str, violenceWeights)
        if (violenceRate > 0)
            raiseViolence(violenceRate)
        val languageRate = sumWeights(regexp, str, languageWeights)
        if (languageRate > 0)
            raiseLanguage(languageRate)
        val chatRate = sumWeights(regexp, str, chatWeights)
        if (chatRate > 0)
            raiseChat(chatRate)
        val othersRate = sumWeights(regexp, str, othersWeights)
        if (othersRate > 0)
            raiseOthers(othersRate)
    }

    /**
     * Sums have no cap, so a repeated token counts every time it appears: "s 4 s 4" gives 0.8.
     */
    private fun sumWeights(regexp: String, str: String, weights: HashMap<String, Float>): Float {
        var res = 0f
        val p = Pattern.compile(regexp)
        val m = p.matcher(str)
        while (m.find()) {
            val token = m.group()
            // Drops the optional leading whitespace the pattern allows so the token matches a key
            // like "va 1", and a SafeSurf "SS~~002 1" becomes the key "SS~002 1".
            val trimmed = token.trim { it <= ' ' }.replace("SS~~", "SS~")
            // A token with no key contributes nothing rather than failing; "va 0", for example,
            // has no entry in violenceWeights.
            val weight = weights.get(trimmed)
            if (weight != null)
                res += weight
        }
        return res
    }

    companion object {

        /**
         * Each pattern needs a quoted address, then after any text a labels keyword in its long or
         * short form, more text, a ratings keyword and a parenthesised token list, and the lazy
         * .*? keeps each gap as short as possible.
         */
        private val icraPattern: Pattern = Pattern.compile("(\"http://www.icra.org/ratingsv\\d\\d.html\") .*?(labels|l) (.*?) (ratings|r) \\(((\\s?[clonv][a-z] [0-1])+)\\)")

        private val rsacPattern: Pattern = Pattern.compile("(\"http://www.rsac.org/.*?\") .*?(labels|l) (.*?) (ratings|r) \\(((\\s?[vsnl] [0-4])+)\\)")

        private val safesurfPattern: Pattern = Pattern.compile("(\"http://www.classify.org/safesurf/.*?\") .*?(labels|l) (.*?) (ratings|r) \\(((\\s?SS~~00[0-9a-zA-Z] [1-9])+)\\)")

        /**
         * Keys are trimmed tokens, and the SafeSurf keys use a single tilde. The five tables are
         * filled once in the companion init and are only read after that.
         */
        private val sexWeights = HashMap<String, Float>()

        private val violenceWeights = HashMap<String, Float>()

        private val languageWeights = HashMap<String, Float>()

        private val othersWeights = HashMap<String, Float>()

        private val chatWeights = HashMap<String, Float>()

        /**
         * No key appears in more than one table, so each token feeds at most one score. Most z
         * keys and level-0 keys weigh 0 and never raise a score, but "lz 0" carries 0.11. Chat
         * keys exist only in the two-letter form.
         */
        init {
            sexWeights["na 1"] = 0.16f
            sexWeights["nb 1"] = 0.09f
            sexWeights["nc 1"] = 0.09f
            sexWeights["nd 1"] = 0.08f
            sexWeights["ne 1"] = 0.08f
            sexWeights["nf 1"] = 0.16f
            sexWeights["ng 1"] = 0.09f
            sexWeights["nh 1"] = 0.09f
            sexWeights["ni 1"] = 0.05f
            sexWeights["nr 1"] = 0.03f
            sexWeights["ns 1"] = 0.03f
            sexWeights["nt 1"] = 0.03f
            sexWeights["nz 0"] = 0f
            sexWeights["nz 1"] = 0f
            sexWeights["s 0"] = 0f
            sexWeights["s 1"] = 0.1f
            sexWeights["s 2"] = 0.2f
            sexWeights["s 3"] = 0.3f
            sexWeights["s 4"] = 0.4f
            sexWeights["n 0"] = 0f
            sexWeights["n 1"] = 0.1f
            sexWeights["n 2"] = 0.2f
            sexWeights["n 3"] = 0.3f
            sexWeights["n 4"] = 0.4f
            sexWeights["SS~002 1"] = 0.02f
            sexWeights["SS~002 2"] = 0.04f
            sexWeights["SS~002 3"] = 0.07f
            sexWeights["SS~002 4"] = 0.09f
            sexWeights["SS~002 5"] = 0.11f
            sexWeights["SS~002 6"] = 0.13f
            sexWeights["SS~002 7"] = 0.16f
            sexWeights["SS~002 8"] = 0.18f
            sexWeights["SS~002 9"] = 0.2f
            sexWeights["SS~003 1"] = 0.02f
            sexWeights["SS~003 2"] = 0.04f
            sexWeights["SS~003 3"] = 0.07f
            sexWeights["SS~003 4"] = 0.09f
            sexWeights["SS~003 5"] = 0.11f
            sexWeights["SS~003 6"] = 0.13f
            sexWeights["SS~003 7"] = 0.16f
            sexWeights["SS~003 8"] = 0.18f
            sexWeights["SS~003 9"] = 0.2f
            sexWeights["SS~004 1"] = 0.02f
            sexWeights["SS~004 2"] = 0.04f
            sexWeights["SS~004 3"] = 0.07f
            sexWeights["SS~004 4"] = 0.09f
            sexWeights["SS~004 5"] = 0.11f
            sexWeights["SS~004 6"] = 0.13f
            sexWeights["SS~004 7"] = 0.16f
            sexWeights["SS~004 8"] = 0.18f
            sexWeights["SS~004 9"] = 0.2f
            sexWeights["SS~006 1"] = 0.02f
            sexWeights["SS~006 2"] = 0.04f
            sexWeights["SS~006 3"] = 0.07f
            sexWeights["SS~006 4"] = 0.09f
            sexWeights["SS~006 5"] = 0.11f
            sexWeights["SS~006 6"] = 0.13f
            sexWeights["SS~006 7"] = 0.16f
            sexWeights["SS~006 8"] = 0.18f
            sexWeights["SS~006 9"] = 0.2f
            violenceWeights["va 1"] = 0.11f
            violenceWeights["vb 1"] = 0.11f
            violenceWeights["vc 1"] = 0.09f
            violenceWeights["vd 1"] = 0.09f
            violenceWeights["ve 1"] = 0.1f
            violenceWeights["vf 1"] = 0.08f
            violenceWeights["vg 1"] = 0.08f
            violenceWeights["vh 1"] = 0.07f
            violenceWeights["vi 1"] = 0.06f
            violenceWeights["vj 1"] = 0.07f
            violenceWeights["vk 1"] = 0.02f
            violenceWeights["vr 1"] = 0.02f
            violenceWeights["vs 1"] = 0.02f
            violenceWeights["vt 1"] = 0.02f
            violenceWeights["vu 1"] = 0.02f
            violenceWeights["vz 0"] = 0f
            violenceWeights["vz 1"] = 0f
            violenceWeights["v 0"] = 0f
            violenceWeights["v 1"] = 0.1f
            violenceWeights["v 2"] = 0.2f
            violenceWeights["v 3"] = 0.3f
            violenceWeights["v 4"] = 0.4f
            violenceWeights["SS~005 1"] = 0.02f
            violenceWeights["SS~005 2"] = 0.04f
            violenceWeights["SS~005 3"] = 0.07f
            violenceWeights["SS~005 4"] = 0.09f
            violenceWeights["SS~005 5"] = 0.11f
            violenceWeights["SS~005 6"] = 0.13f
            violenceWeights["SS~005 7"] = 0.16f
            violenceWeights["SS~005 8"] = 0.18f
            violenceWeights["SS~005 9"] = 0.2f
            languageWeights["la 1"] = 0.33f
            languageWeights["lb 1"] = 0.33f
            languageWeights["lc 1"] = 0.22f
            languageWeights["lz 0"] = 0.11f
            languageWeights["lz 1"] = 0f
            languageWeights["l 0"] = 0f
            languageWeights["l 1"] = 0.1f
            languageWeights["l 2"] = 0.2f
            languageWeights["l 3"] = 0.3f
            languageWeights["l 4"] = 0.4f
            languageWeights["SS~001 1"] = 0.02f
            languageWeights["SS~001 2"] = 0.04f
            languageWeights["SS~001 3"] = 0.07f
            languageWeights["SS~001 4"] = 0.09f
            languageWeights["SS~001 5"] = 0.11f
            languageWeights["SS~001 6"] = 0.13f
            languageWeights["SS~001 7"] = 0.16f
            languageWeights["SS~001 8"] = 0.18f
            languageWeights["SS~001 9"] = 0.2f
            othersWeights["oa 1"] = 0.16f
            othersWeights["ob 1"] = 0.16f
            othersWeights["oc 1"] = 0.19f
            othersWeights["od 1"] = 0.13f
            othersWeights["oe 1"] = 0.13f
            othersWeights["of 1"] = 0.09f
            othersWeights["og 1"] = 0.06f
            othersWeights["oh 1"] = 0.06f
            othersWeights["oz 0"] = 0f
            othersWeights["oz 1"] = 0f
            othersWeights["SS~007 1"] = 0.02f
            othersWeights["SS~007 2"] = 0.04f
            othersWeights["SS~007 3"] = 0.07f
            othersWeights["SS~007 4"] = 0.09f
            othersWeights["SS~007 5"] = 0.11f
            othersWeights["SS~007 6"] = 0.13f
            othersWeights["SS~007 7"] = 0.16f
            othersWeights["SS~007 8"] = 0.18f
            othersWeights["SS~007 9"] = 0.2f
            othersWeights["SS~008 1"] = 0.02f
            othersWeights["SS~008 2"] = 0.04f
            othersWeights["SS~008 3"] = 0.07f
            othersWeights["SS~008 4"] = 0.09f
            othersWeights["SS~008 5"] = 0.11f
            othersWeights["SS~008 6"] = 0.13f
            othersWeights["SS~008 7"] = 0.16f
            othersWeights["SS~008 8"] = 0.18f
            othersWeights["SS~008 9"] = 0.2f
            othersWeights["SS~009 1"] = 0.02f
            othersWeights["SS~009 2"] = 0.04f
            othersWeights["SS~009 3"] = 0.07f
            othersWeights["SS~009 4"] = 0.09f
            othersWeights["SS~009 5"] = 0.11f
            othersWeights["SS~009 6"] = 0.13f
            othersWeights["SS~009 7"] = 0.16f
            othersWeights["SS~009 8"] = 0.18f
            othersWeights["SS~009 9"] = 0.2f
            othersWeights["SS~00A 1"] = 0.02f
            othersWeights["SS~00A 2"] = 0.04f
            othersWeights["SS~00A 3"] = 0.07f
            othersWeights["SS~00A 4"] = 0.09f
            othersWeights["SS~00A 5"] = 0.11f
            othersWeights["SS~00A 6"] = 0.13f
            othersWeights["SS~00A 7"] = 0.16f
            othersWeights["SS~00A 8"] = 0.18f
            othersWeights["SS~00A 9"] = 0.2f
            chatWeights["ca 1"] = 0.5f
            chatWeights["cb 1"] = 0.33f
            chatWeights["cz 0"] = 0f
            chatWeights["cz 1"] = 0f
        }
    }

}
