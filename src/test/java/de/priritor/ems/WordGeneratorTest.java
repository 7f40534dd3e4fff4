package de.priritor.ems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordGeneratorTest {
	@Test
	public void sameSeedGivesSameWords() {
		WordGenerator a = new WordGenerator(42), b = new WordGenerator(42);
		for(int i = 0; i < 3; ++i) {
			String[] words = a.getSomeWords();
			assertArrayEquals(words, b.getSomeWords());
			assertTrue(words.length >= 3 && words.length <= 5);
			for(String w : words)
				assertTrue(w, w.matches("[a-z]+"));
		}
	}
}
