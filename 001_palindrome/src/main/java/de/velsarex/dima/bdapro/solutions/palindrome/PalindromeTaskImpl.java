package de.velsarex.dima.bdapro.solutions.palindrome;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the palindrome sentences of a text. Each line is one sentence; it is a palindrome when its
 * characters, spaces left out, read the same backwards. A line of nothing but spaces is no sentence.
 */
public class PalindromeTaskImpl implements PalindromeTask {

	@Override
	public Set<String> solve(String string) {
		Set<String> palindromes = new LinkedHashSet<>();
		// \R matches any line break, \r\n included, and split drops trailing empty strings, so a
		// final newline adds no sentence.
		for (String line : string.split("\\R")) {
			String letters = line.replace(" ", "");
			// The comparison is case-sensitive, so "Abba" fails. A line that is empty once spaces
			// are removed never counts.
			if (!letters.isEmpty() && new StringBuilder(letters).reverse().toString().equals(letters)) {
				palindromes.add(line);
			}
		}
		return palindromes;
	}

	/** Prints the palindromes of the text file named on the command line, one per line. */
	public static void main(String[] args) throws Exception {
		for (String palindrome : new PalindromeTaskImpl().solve(Files.readString(Paths.get(args[0])))) {
			System.out.println(palindrome);
		}
	}
}
