/*
 * Holds the parts of a web page that a native HTML parser extracts, and turns its text into words.
 * parse creates an empty document and lets the native parser fill the public fields.
 * createWordContainer then gathers the title, keywords, description and body text into a
 * WordContainer. When the page is flagged as script, it filters out the words in JS_EXCLUDE_WORDS.
 * clearText drops the large text fields once they are no longer needed, while the link, frame and
 * image lists stay in place.
 */
package com.garvivel.livemark.parser;

import com.garvivel.engine.dictionary.WordContainer;
import com.garvivel.engine.logic.WebContent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jni.com.xooloo.engine.WebParser;

import proguard.annotation.KeepClassMemberNames;

/**
 * The fields are written by the native parser, which receives this object in parse, so their
 * member names are kept unchanged.
 */
@KeepClassMemberNames
public class WebDocument {
    public String title;
    public String keywords;
    public String description;
    public String text;
    public String pics;
    public String script;
    public String encoding;
    public boolean isJS;
    public List<String> links;
    public List<String> frames;
    public List<String> images;

    /**
     * Common script and markup identifiers that are left out of the word list when isJS is set.
     * The set is built once in the static block and is never changed afterwards.
     */
    private static final Set<String> JS_EXCLUDE_WORDS;
    
    /**
     * Size zero or less means use the whole array. extractFlags is passed to the native parser,
     * which fills the fields; with assertions off an empty array skips parsing and returns empty
     * fields.
     */
    public static WebDocument parse(byte[] data, int size, WebContent.Encoding encoding, String baseUrl, int extractFlags) {
        // Both asserts run only when assertions are enabled. A zero extractFlags or an empty array
        // then fails here instead of reaching the native parser.
        assert extractFlags != 0 : "Invalid requested data value";
        assert data != null && data.length > 0 : "Invalid html content";
        // For example, size 0 with a 4096-byte array parses all 4096 bytes, while size 100 parses
        // only the first 100.
        final int length = size > 0 ? size : data.length;
        final WebDocument doc = new WebDocument();
        if (length > 0) {
            // The enum constant's name is passed as the charset string. A null encoding throws a
            // NullPointerException here.
            WebParser.parse(data, length, encoding.name(), baseUrl, doc, extractFlags);
        }
        return doc;
    }

    public WordContainer createWordContainer() {
        final WordContainer container = new WordContainer();
        container.addWords(title);
        container.addWords(keywords);
        container.addWords(description);
        // Only the body text gets the extra filtering. Script pages pass the exclusion set and the
        // value 3; other pages pass null and 0. How these are applied is up to
        // WordContainer.addWords.
        container.addWords(text, isJS ? JS_EXCLUDE_WORDS : null, isJS ? 3 : 0);
        return container;
    }

    /**
     * pics, encoding, isJS and the link, frame and image lists are kept, so the document can still
     * be used for its links after its text is gone.
     */
    public final void clearText() {
        title = null;
        keywords = null;
        description = null;
        text = null;
        script = null;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("WebDocument information:\n");
        out.append("\ttitle=").append(title).append('\n');
        out.append("\tkeywords=").append(keywords).append('\n');
        out.append("\tdescription=").append(description).append('\n');
        out.append("\tscript=").append(script).append('\n');
        // The body text is shown only as its length, and each list only as its size, with null
        // counted as 0, so the output stays short.
        out.append("\ttext-length=").append(text != null ? text.length() : 0).append('\n');
        out.append("\tpics=").append(pics).append("\n");
        out.append("\tnb links=").append(links != null ? links.size() : 0).append("\n");
        out.append("\tnb frames=").append(frames != null ? frames.size() : 0).append('\n');
        out.append("\tnb images=").append(images != null ? images.size() : 0);
        return out.toString();
    }

    static {
        JS_EXCLUDE_WORDS = new HashSet<String>();
        Collections.addAll(JS_EXCLUDE_WORDS, new String[]{
                "amp", "background", "class", "return",
                "source", "absolute", "parent", "span", "px", "dx",
                "dl", "em", "clear", "display", "visibility",
                "start", "tab", "event", "base", "client",
                "mozilla", "firefox", "button", "hs", "location",
                "position", "push", "origine", "continue", "right",
                "cem", "none", "hidden", "link", "object",
                "top", "dom", "inline", "form", "false",
                "config", "weight", "text", "color", "init",
                "translate", "substr", "block", "null", "alt",
                "tbm", "length", "tch", "auto", "calendar",
                "cimg", "col", "decoration", "default", "delay",
                "direction", "focus", "hash", "history", "lang",
                "language", "maps", "query", "src", "submit", "title"
        });
    }
}
