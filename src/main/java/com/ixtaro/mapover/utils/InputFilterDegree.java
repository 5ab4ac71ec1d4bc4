package com.ixtaro.mapover.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets a field hold only a whole number no larger than maxValue.
 */
public class InputFilterDegree implements InputFilter
{
	private int maxValue;
	private Pattern mPattern = Pattern.compile("[0-9]+");

	public InputFilterDegree(int maxValue)
	{
		this.maxValue = maxValue;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
		int dend)
	{
		// first, is character valid
		Matcher matcher = mPattern.matcher(source);
		// Matches the whole source, not just start..end. A deletion has an empty source and
		// returns "", which still removes the range.
		if (!matcher.matches())
			return "";

		// check resulting value is within range
		String inputString = source.subSequence(start, end).toString();
		StringBuilder result = new StringBuilder(dest.subSequence(0, dstart).toString());
		result.append(inputString);
		result.append(dest.subSequence(dend, dest.length()).toString());
		if (!result.toString().isEmpty())
		{
			// Parsed as a double, so a digit string too long for an int is still compared.
			if (Double.parseDouble(result.toString()) > maxValue)
			{
				return "";
			}
		}

		// Null keeps the edit as typed.
		return null;
	}
}
