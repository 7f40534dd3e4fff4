package de.priritor.ems;

import java.util.Random;

// Made-up lower-case words of random syllables; the same seed gives the same words.
public class WordGenerator {
	static final String CONSONANTS = "bcdfghklmnprstvz";
	static final String VOWELS = "aeiou";
	final Random random;

	public WordGenerator(long seed) {
		random = new Random(seed);
	}

	public String[] getSomeWords() {
		String[] words = new String[3 + random.nextInt(3)];
		for(int i = 0; i < words.length; ++i) {
			StringBuilder sb = new StringBuilder();
			for(int n = 2 + random.nextInt(2); n > 0; --n)
				sb.append(CONSONANTS.charAt(random.nextInt(CONSONANTS.length())))
					.append(VOWELS.charAt(random.nextInt(VOWELS.length())));
			words[i] = sb.toString();
		}
		return words;
	}
}
