/*
 * Decides whether a chat message may be sent: it must pass the protocol's own check, then must not
 * match blocked words or phrases. Text is normalized by stripping accents and format characters,
 * lowercasing, mapping common digit and symbol substitutions to letters, capping runs of one
 * letter at two and turning each other character into a single space. allowed tests single words,
 * whole phrases, short runs of adjacent words joined together, and each whitespace-separated
 * segment with its punctuation removed.
 */
package com.zendanix.network;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

public final class ChatFilter {
  private ChatFilter() {}
  /**
   * Entries are lowercase, accentless and letters only, matching the normalized form they are
   * compared against.
   */
  private static final Set<String> BLOCKED = Set.of(
      "mierda", "puta", "puto", "putas", "putos", "putita", "putito", "putazo", "pendejo", "pendeja", "pendejos", "pendejas",
      "cabron", "cabrona", "cabrones", "gilipollas", "imbecil", "idiota", "idiotas", "estupido", "estupida",
      "maricon", "maricones", "culiao", "culia", "culiado", "culiada", "culiados", "weon", "huevon", "aweonao", "aweonado",
      "conchetumare", "ctm", "ctmr", "ctmre", "culero", "culera", "chingada", "chingado", "chingar", "chinga", "joder", "jodete", "coger", "follar", "follame",
      "polla", "verga", "pene", "penis", "vagina", "sexo", "sexual", "sexuales", "porno", "pornografia", "porn", "pornhub",
      "nudes", "nude", "desnuda", "desnudo", "desnudate", "masturbar", "masturbacion", "orgasmo", "violar", "violacion",
      "fuck", "fucking", "fucker", "motherfucker", "shit", "bitch", "bitches", "bastard", "asshole", "dick", "cock",
      "cunt", "slut", "whore", "faggot", "nigger", "nigga", "sex", "sexy", "suckmy", "suicidate", "matate");
  /**
   * Matched as space-bounded substrings of the normalized text, so they must use the same
   * single-space, letter-only form.
   */
  private static final String[] PHRASES = {
      "hijo de puta", "hija de puta", "hijo de perra", "concha tu madre", "concha de tu madre",
      "chupa me", "chupame", "suck my", "kill yourself", "kys", "send nudes", "manda fotos desnuda",
      "mandame nudes", "te voy a matar"};


  /**
   * Example: "h0la--tú" gives "hola tu", because 0 becomes o, each dash becomes a space, the
   * accent mark is dropped and the double space collapses.
   */
  private static String normalized(String text) {
    String s = Normalizer.normalize(text, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT);
    StringBuilder out = new StringBuilder();
    int previous = -1;
    int repeated = 0;
    for (int cp : s.codePoints().toArray()) {
      // NFKD splits an accented letter into its base letter and a combining mark, which is dropped
      // here; format characters such as zero-width joiners are dropped as well, so they cannot
      // split a word invisibly.
      if (Character.getType(cp) == Character.NON_SPACING_MARK || Character.getType(cp) == Character.FORMAT) continue;
      // Map common digit and symbol substitutions back to letters.
      cp = switch (cp) {
        case '4', '@' -> 'a';
        case '3' -> 'e';
        case '1', '!' -> 'i';
        case '0' -> 'o';
        case '5', '$' -> 's';
        case '7' -> 't';
        default -> cp;
      };
      if (Character.isLetter(cp)) {
        // A third identical letter in a row and any after it are skipped, and any separator resets
        // the count: "Ááá!" becomes "aai".
        repeated = cp == previous ? repeated + 1 : 1;
        previous = cp;
        if (repeated <= 2) out.appendCodePoint(cp);
      } else {
        out.append(' ');
        previous = -1;
        repeated = 0;
      }
    }
    return out.toString().trim().replaceAll(" +", " ");
  }

  public static boolean allowed(String text) {
    if (!Protocol.validChat(text)) return false;
    String clean = normalized(text);
    String[] words = clean.split(" ");
    // Each word is also tried with every run of repeats squeezed to one letter, which catches the
    // doubled letters that the two-letter cap keeps.
    for (String word : words) if (BLOCKED.contains(word) || BLOCKED.contains(word.replaceAll("(.)\\1+", "$1"))) return false;
    for (String phrase : PHRASES) if ((" " + clean + " ").contains(" " + phrase + " ")) return false;

    // Catch blocked words split into short pieces ("f u c k").
    for (int i = 0; i < words.length; i++) {
      StringBuilder joined = new StringBuilder();
      // Joins up to six adjacent words of at most eight letters each, stopping at the first longer
      // word or past 24 characters; only joins of two or more words are tested, since single words
      // were checked above.
      for (int j = i; j < words.length && j < i + 6 && words[j].length() <= 8; j++) {
        joined.append(words[j]);
        if (joined.length() > 24) break;
        if (j > i && BLOCKED.contains(joined.toString())) return false;
      }
    }
    String punctuation = Normalizer.normalize(text, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT).replaceAll("\\p{M}", "");
    // Splits on the original whitespace instead, so a word broken by punctuation, such as "a.b.c",
    // flattens to "abc" and is checked as one word however many pieces it has.
    for (String segment : punctuation.split("\\s+")) {
      String flattened = normalized(segment).replace(" ", "");
      if (BLOCKED.contains(flattened) || BLOCKED.contains(flattened.replaceAll("(.)\\1+", "$1"))) return false;
    }
    return true;
  }
}
