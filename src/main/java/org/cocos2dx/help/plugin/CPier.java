/*
 * Encodes by XORing with MASK and writing the result in base 36. XORing again with the same mask
 * cancels it, so decoding parses and XORs once more. A negative value keeps its minus sign in base
 * 36, and parseLong reads it back.
 */
package org.cocos2dx.help.plugin;

/**
 * A reversible encoding of a long as a String: the value is mixed with a fixed mask and written
 * in base 36. of_decode_long(of_encode_long(x)) gives x back for every long; text that is no
 * base-36 number decodes to 0.
 */
public class CPier {
	static final long MASK = 0x5DEECE66DL;

	public static String of_encode_long(long ll_data)
	{
		return Long.toString(ll_data ^ MASK, 36);
	}

	public static long of_decode_long(String as_input)
	{
		try
		{
			return Long.parseLong(as_input, 36) ^ MASK;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
