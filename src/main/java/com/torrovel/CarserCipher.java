/*
 * Encodes an alphanumeric string by substitution through a fixed 10-row by 36-column table. The
 * row used for each character depends on the characters already produced, and the public method
 * repeats the encoding a given number of times. Input is folded to upper case first. Any character
 * outside 0–9 and A–Z makes the result "err", and empty input gives an empty string.
 */
package com.torrovel;

public class CarserCipher {

	private static String carserCipherVarient(String input) {
		char[][] caeserCipherTable = { { 'M', '6', '9', 'F', '8', 'C', 'J', 'T', 'S', '5', 'H', 'K', '4', 'L', 'A',
				'O', '2', '3', 'B', 'G', 'Y', 'Q', 'E', 'W', 'I', 'X', '0', 'V', 'Z', '7', 'D', 'P', '1', 'N', 'R',
				'U' } ,

				{ '5', 'T', 'V', 'Y', 'W', '1', 'J', 'P', 'D', '6', '3', 'N', 'K', 'A', '7', 'S', 'X', 'U', '4', 'Z',
						'I', 'H', '2', 'O', 'C', 'M', 'E', '0', 'G', 'F', 'B', '9', 'R', 'L', 'Q', '8' },

				{ 'L', '9', '1', '5', 'M', 'J', '4', '3', 'H', '0', '8', '2', 'E', 'A', 'Y', 'G', 'P', '7', 'B', 'U',
						'S', 'R', 'K', 'T', 'V', 'F', 'C', 'N', '6', 'X', 'I', 'Z', 'O', 'D', 'W', 'Q' },

				{ 'J', 'Y', '3', 'K', 'Q', 'G', 'U', '8', 'E', 'P', '1', 'Z', 'L', 'V', 'I', '4', 'B', 'W', 'X', 'C',
						'6', 'A', 'D', 'S', 'T', 'R', 'M', '5', 'F', 'O', '7', '2', 'H', 'N', '9', '0' },

				{ 'J', 'S', '7', 'W', 'C', '2', 'K', 'T', 'F', '8', 'V', '6', '3', 'X', 'D', 'G', '9', 'N', 'A', 'E',
						'4', 'B', '1', 'O', 'Q', '5', 'R', 'Z', 'L', 'Y', '0', 'M', 'U', 'P', 'I', 'H' },

				{ 'J', 'H', 'Z', 'B', 'T', '6', 'D', '9', 'V', '3', 'F', 'O', 'U', '4', 'Q', 'P', '2', 'I', '7', '1',
						'K', '5', 'M', 'A', 'N', 'E', 'X', 'G', 'S', '0', 'R', 'W', '8', 'Y', 'L', 'C' },

				{ 'E', 'T', 'J', '7', 'U', 'H', 'S', 'M', '3', 'Q', 'I', 'W', '6', 'V', 'N', '0', '8', 'X', 'D', 'R',
						'9', '5', 'Z', 'Y', 'B', 'C', 'G', '1', 'L', 'F', '2', 'A', 'O', '4', 'P', 'K' },

				{ 'B', 'J', 'E', '5', '6', 'F', 'T', 'I', 'G', 'M', '9', 'C', 'N', 'R', 'Z', '2', 'Q', 'L', 'V', 'H',
						'Y', 'D', 'S', 'A', 'P', '7', '3', 'U', '8', 'K', 'O', 'X', '4', 'W', '0', '1' },

				{ 'N', '9', 'R', 'B', 'U', 'E', '0', '2', 'P', 'A', 'H', 'W', 'I', '1', '3', 'T', 'L', '8', '4', 'M',
						'F', '6', 'Y', 'O', 'J', 'D', 'C', 'K', '5', 'X', 'V', '7', 'G', 'Q', 'S', 'Z' },

				{ '2', 'E', 'H', 'Q', 'A', '9', 'G', '3', 'P', '4', 'C', '7', '0', '8', 'X', 'J', '6', 'W', 'N', 'D',
						'V', 'L', 'Z', 'I', 'T', 'B', 'O', 'Y', '5', 'S', 'U', 'M', 'K', 'R', 'F', '1' }

		};
		// j is the column: digits 0–9 map to columns 0–9 and letters A–Z to columns 10–35, one for
		// each entry in a row.
		int i, j = 0;
		int sum = 0;
		int inputLength = input.length();
		char[] input_array = input.toCharArray();
		// The output starts as a copy only so its length matches the input; each position is
		// overwritten in order.
		char[] output_array = input.toCharArray();
		int pos;

		// Lower-case letters are folded to upper case so that "ab" and "AB" encode the same way.
		for (i = 0; i < inputLength; i++){
			if ('a' <= input_array[i] && input_array[i] <= 'z')
				input_array[i] = (char) (input_array[i] - 'a' + 'A');
		}
		
		for (i = 0; i < inputLength; i++)
			sum += input_array[i];

		// The first row comes from the sum of the input's char codes modulo 10; for example, "AB"
		// sums to 65 + 66 = 131, which selects row 1.
		pos = sum % caeserCipherTable.length;

		for (i = 0; i < inputLength; i++) {

			if ('0' <= input_array[i] && input_array[i] <= '9')
				j = input_array[i] - '0';
			else if ('A' <= input_array[i] && input_array[i] <= 'Z')
				j = input_array[i] - 'A' + 10;
			else
				return "err";
			output_array[i] = caeserCipherTable[pos][j];

			// After each output character, the row is recomputed from the sum of every output
			// character so far, so each substitution depends on all earlier outputs.
			sum = 0;
			for (j = 0; j < i + 1; j++)
				sum += output_array[j];

			pos = sum % caeserCipherTable.length;

		}

		return String.valueOf(output_array);
	}

	/**
	 * Runs the single pass level times, feeding each output into the next pass. A level of 0 or
	 * less returns null, and the loop stops at the first "err" result.
	 */
	public static String carserCipherVarientWithLevel(String input, int level) {
		String output = null;
		for (int i = 0; i < level; i++) {
			output = carserCipherVarient(input);
			if ("err" == output) {
				output = "err";
				break;
			}
			input = output;
		}
		return output;
	}

}
