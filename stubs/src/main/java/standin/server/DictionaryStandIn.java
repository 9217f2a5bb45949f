// Stand-in: the public bucket that serves the vocabulary book's ECDICT entries
// (features/vocabularybook/HttpEcdictDictionaryProvider: GET <base>/data/dictionary/<c1>/<c2>/<key>.json,
// reply {"word","key","phonetic"?,"definition"?,"translation"?,"translationLines"?,"audio"?}).
// Own code from the app's calls. The lookups are real: they read the WordNet database that Debian's
// wordnet-base package installs (/usr/share/wordnet, index.* and data.* files; another folder through
// -Dstandin.wordnet.dir), including its exception lists and suffix rules for inflected forms.
// WordNet has English glosses only: each sense becomes a line "n. <gloss>" (no phonetic, no audio).
package standin.server;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DictionaryStandIn {
    static final String PREFIX = "/data/dictionary/";
    private static final int SENSES_PER_PART_OF_SPEECH = 3;

    /** WordNet's file suffix, the label of a line, and its suffix rules (ending, replacement). */
    private enum PartOfSpeech {
        NOUN("noun", "n.", new String[][] {{"s", ""}, {"ses", "s"}, {"xes", "x"}, {"zes", "z"}, {"ches", "ch"}, {"shes", "sh"}, {"men", "man"}, {"ies", "y"}}),
        VERB("verb", "v.", new String[][] {{"s", ""}, {"ies", "y"}, {"es", "e"}, {"es", ""}, {"ed", "e"}, {"ed", ""}, {"ing", "e"}, {"ing", ""}}),
        ADJECTIVE("adj", "adj.", new String[][] {{"er", ""}, {"est", ""}, {"er", "e"}, {"est", "e"}}),
        ADVERB("adv", "adv.", new String[][] {});

        final String file;
        final String label;
        final String[][] rules;

        PartOfSpeech(String file, String label, String[][] rules) {
            this.file = file;
            this.label = label;
            this.rules = rules;
        }
    }

    private static WordNet loaded;

    private DictionaryStandIn() {}

    static StandInServer.Response entry(StandInServer.Request request) throws IOException {
        if (!request.method().equals("GET")) return LanguageStandIns.error(405, "GET only");
        String[] parts = request.path().substring(PREFIX.length()).split("/", -1);
        if (parts.length != 3 || !parts[2].endsWith(".json")) return notFound(request.path());
        String key = parts[2].substring(0, parts[2].length() - ".json".length());
        // The bucket keeps each key under its first two letters ("_" for anything else).
        if (key.isEmpty() || !parts[0].equals(folder(key, 0)) || !parts[1].equals(folder(key, 1))) return notFound(request.path());
        WordNet wordNet = wordNet();
        if (wordNet == null) return LanguageStandIns.error(503, "WordNet is not installed (apt-get install wordnet-base)");
        List<String> lines = wordNet.senses(key);
        if (lines.isEmpty()) return notFound(request.path());
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("word", key);
        entry.put("key", key);
        entry.put("definition", String.join("\n", lines));
        // "translation" and "translationLines" carry the same English WordNet glosses as
        // "definition", whereas ECDICT's translation field holds Chinese text.
        entry.put("translation", String.join("\n", lines));
        entry.put("translationLines", lines);
        return StandInServer.Response.json(200, entry);
    }

    private static StandInServer.Response notFound(String path) {
        return LanguageStandIns.error(404, "NoSuchKey: " + path);
    }

    private static String folder(String key, int index) {
        char c = index < key.length() ? key.charAt(index) : 0;
        return c >= 'a' && c <= 'z' ? String.valueOf(c) : "_";
    }

    private static synchronized WordNet wordNet() throws IOException {
        Path directory = Path.of(System.getProperty("standin.wordnet.dir", "/usr/share/wordnet"));
        if (loaded == null || !loaded.directory.equals(directory)) {
            if (!Files.isRegularFile(directory.resolve("index.noun"))) return null;
            loaded = new WordNet(directory);
        }
        return loaded;
    }

    /** The index (lemma to synset offsets) and exception lists of each part of speech, read once. */
    private static final class WordNet {
        final Path directory;
        final Map<PartOfSpeech, Map<String, long[]>> indexes = new HashMap<>();
        final Map<PartOfSpeech, Map<String, List<String>>> exceptions = new HashMap<>();

        WordNet(Path directory) throws IOException {
            this.directory = directory;
            for (PartOfSpeech pos : PartOfSpeech.values()) {
                Map<String, long[]> index = new HashMap<>();
                for (String line : Files.readAllLines(directory.resolve("index." + pos.file), StandardCharsets.ISO_8859_1)) {
                    if (line.startsWith(" ")) continue; // licence header
                    String[] fields = line.split(" ");
                    int synsetCount = Integer.parseInt(fields[2]);
                    long[] offsets = new long[synsetCount];
                    int first = fields.length - synsetCount;
                    for (int i = 0; i < synsetCount; i++) offsets[i] = Long.parseLong(fields[first + i]);
                    index.put(fields[0], offsets);
                }
                indexes.put(pos, index);
                Map<String, List<String>> exception = new HashMap<>();
                Path exceptionFile = directory.resolve(pos.file + ".exc");
                if (Files.isRegularFile(exceptionFile)) {
                    for (String line : Files.readAllLines(exceptionFile, StandardCharsets.ISO_8859_1)) {
                        String[] fields = line.trim().split(" ");
                        if (fields.length > 1) exception.put(fields[0], List.of(fields).subList(1, fields.length));
                    }
                }
                exceptions.put(pos, exception);
            }
        }

        /** "n. <gloss>" lines for the word or, failing that, its base forms. */
        List<String> senses(String word) throws IOException {
            String lemma = word.toLowerCase().replace(' ', '_');
            List<String> lines = new ArrayList<>();
            for (PartOfSpeech pos : PartOfSpeech.values()) {
                Set<Long> offsets = new LinkedHashSet<>();
                for (String candidate : baseForms(pos, lemma)) {
                    long[] found = indexes.get(pos).get(candidate);
                    if (found != null) for (long offset : found) offsets.add(offset);
                }
                int taken = 0;
                try (RandomAccessFile data = new RandomAccessFile(directory.resolve("data." + pos.file).toFile(), "r")) {
                    for (long offset : offsets) {
                        if (taken == SENSES_PER_PART_OF_SPEECH) break;
                        data.seek(offset);
                        String gloss = gloss(data.readLine());
                        if (!gloss.isEmpty()) {
                            lines.add(pos.label + " " + gloss);
                            taken++;
                        }
                    }
                }
            }
            return lines;
        }

        private List<String> baseForms(PartOfSpeech pos, String lemma) {
            List<String> forms = new ArrayList<>();
            forms.add(lemma);
            forms.addAll(exceptions.get(pos).getOrDefault(lemma, List.of()));
            for (String[] rule : pos.rules) {
                if (lemma.endsWith(rule[0]) && lemma.length() > rule[0].length()) {
                    forms.add(lemma.substring(0, lemma.length() - rule[0].length()) + rule[1]);
                }
            }
            return forms;
        }

        /** The definition part of a data line's gloss, without its quoted examples. */
        private static String gloss(String line) {
            if (line == null) return "";
            int bar = line.indexOf(" | ");
            if (bar < 0) return "";
            String gloss = line.substring(bar + 3).trim();
            int example = gloss.indexOf("; \"");
            if (example >= 0) gloss = gloss.substring(0, example);
            if (gloss.startsWith("\"")) return "";
            return gloss.trim();
        }
    }
}
