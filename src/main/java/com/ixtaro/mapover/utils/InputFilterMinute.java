/*
 * Accepts an edit only if the whole resulting text is a minutes value: one or two digits,
 * optionally a dot and up to three decimals, and below 60.
 */
package com.ixtaro.mapover.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFilterMinute implements InputFilter
{
	private Pattern mPattern = Pattern.compile("[0-9]{1,2}((\\.[0-9]{0,3})?)");

	public InputFilterMinute()
	{
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
		int dend)
	{
		String inputString = source.subSequence(start, end).toString();
		StringBuilder result = new StringBuilder(dest.subSequence(0, dstart).toString());
		result.append(inputString);
		result.append(dest.subSequence(dend, dest.length()).toString());

		Matcher matcher = mPattern.matcher(result);
		if (!matcher.matches())
			return "";

		if (!result.toString().isEmpty())
		{
			// Returning "" drops the edit and null keeps it, so 59.999 passes and 60 is rejected.
			if (Double.parseDouble(result.toString()) >= 60)
			{
				return "";
			}
		}
		return null;
	}
}
