package com.dalrilio.viz.util;

import java.util.ArrayList;

public class StringUtil
{
	public static String ESCAPE_CHARS = "\n\\\"'"; // \n, backslash, ", '

	public static int findClosingParen (String str, int ichStart, char openParen,
			char closeParen, char escapeChar, char quoteChar)
	{
		// Parens inside quotes are ignored. The result is the close that returns the nesting to
		// zero. For example, "f(a(b)c)" from 1 gives 7. Unbalanced input gives -1.
		int level = 0;
		boolean inQuote = false;

		for (int ich = ichStart; ich < str.length (); ich++)
		{
			char ch = str.charAt (ich);

			// The escape char hides the next char from both quote and paren tracking, so an
			// escaped quote or paren never changes the state.
			if (ch == escapeChar)
				ich++;
			else if (ch == quoteChar)
				inQuote = !inQuote;
			else if (!inQuote)
			{
				if (ch == openParen)
					level++;
				else if (ch == closeParen)
				{
					level--;
					if (level == 0)
						return ich;
				}
			}
		}
		return -1;
	}

	public static int findClosingQuote (String str, int ichStart, char quoteChar,
			char escapeChar)
	{
		int ichMax = str.length ();
		// Scanning starts after ichStart, so ichStart should point at the opening quote itself.
		for (int ich = ichStart + 1; ich < ichMax; ich++)
		{
			char ch = str.charAt (ich);
			if (ch == escapeChar)
				ich++;
			else if (ch == quoteChar)
				return ich;
		}
		return -1;
	}

	public static int searchCharIgnoreQuotes (String str, char ch, int ichStartSearch)
	{
		boolean inQuotes = false;

		for (int ich = ichStartSearch; ich < str.length (); ich++)
		{
			// The escape ('\\') and quote ('"') chars are fixed here, unlike the other scanners.
			// The quote toggle is applied before the match test.
			if (str.charAt (ich) == '\\')
				ich++;
			else
			{
				if (str.charAt (ich) == '"')
					inQuotes = !inQuotes;
				if (!inQuotes && str.charAt (ich) == ch)
					return ich;
			}
		}
		return -1;
	}

	public static String[] quotedStringToArray (String str, char escapeChar, char quoteChar)
	{
		ArrayList<String> stringArray = new ArrayList<String> ();
		boolean inQuotes = false;
		StringBuffer buf = new StringBuffer ();
		for (int ich = 0; ich < str.length (); ich++)
		{
			char ch = str.charAt (ich);

			// An escape char as the last character makes charAt throw
			// StringIndexOutOfBoundsException.
			if (ch == escapeChar)
			{
				ich++;
				ch = str.charAt (ich);
				buf.append (ch);
			}
			else if (ch == quoteChar)
			{
				inQuotes = !inQuotes;
				if (!inQuotes)
				{
					stringArray.add (buf.toString ());
					buf = new StringBuffer ();
				}
			}
			else if (inQuotes)
			{
				buf.append (ch);
			}
		}
		String[] sarray = new String[stringArray.size ()];
		stringArray.toArray (sarray);
		return sarray;
	}

	public static String stripHTMLTags (String str)
	{
		StringBuffer buf = new StringBuffer (str.length ());
		char ch;
		boolean inBracket = false;
		for (int ich = 0; ich < str.length (); ich++)
		{
			ch = str.charAt (ich);
			// Tags do not nest, and every '>' is dropped even outside a tag.
			if (ch == '<')
			{
				inBracket = true;
				continue;
			}
			else if (ch == '>')
			{
				inBracket = false;
				continue;
			}
			else if (inBracket == true)
			{
				continue;
			}
			buf.append (ch);
		}
		return buf.toString ();
	}

	public static String entityEncodeHTML (String str)
	{
		StringBuffer buf = new StringBuffer (str.length ());
		StringBuffer bufText = new StringBuffer ();
		char ch;
		boolean inBracket = false;
		for (int ich = 0; ich < str.length (); ich++)
		{
			ch = str.charAt (ich);
			// Pending text is flushed before '<' is written so that encoded text stays ahead of
			// its tag. Tag text itself is copied without encoding.
			if (ch == '<')
			{
				inBracket = true;
				if (bufText.length () > 0)
				{
					String translated = StringEscapeUtils.forHTML (bufText.toString ());
					buf.append (translated);
					bufText.setLength (0);
				}
				buf.append (ch);
				continue;
			}
			else if (ch == '>')
			{
				inBracket = false;
				buf.append (ch);
				continue;
			}
			else if (inBracket == true)
			{
				buf.append (ch);
				continue;
			}
			bufText.append (ch);
		}
		// text after the last tag
		if (bufText.length () > 0)
			buf.append (StringEscapeUtils.forHTML (bufText.toString ()));
		return buf.toString ();
	}

	/* encode a vector into a string where each element is delimited by a space. */
	public static String arrayToQuotedString (String[] vector, String escapeChars, char escapePrefix,
			char quote)
	{
		StringBuffer text = new StringBuffer ();
		for (int i = 0; i < vector.length; i++)
		{
			if (i > 0)
				text.append (' ');
			text.append (quote);

			text.append (escapeString (vector[i], escapeChars, escapePrefix));

			text.append (quote);
		}
		return text.toString ();
	}
	
	public static CharSequence[] stringVectorToCharSequence (String[] vector)
	{
		CharSequence[] array = new CharSequence[vector.length];
		for (int i = 0; i < vector.length; i++)
			array[i] = vector[i];
		return array;
	}

	/*
	 * prefix every char of strToEscape that is in squelchedChars with escapePrefix.
	 * This is typically used if you want to add items to a quoted string.
	 */
	public static String escapeString (String strToEscape, String squelchedChars, char escapePrefix)
	{
		StringBuffer buf = new StringBuffer (strToEscape.length ());
		char ch;
		for (int ich = 0; ich < strToEscape.length (); ich++)
		{
			ch = strToEscape.charAt (ich);
			// For example, "a\"b" with squelchedChars "\"" and prefix '\\' gives a\"b.
			if (squelchedChars.indexOf (ch) != -1)
				buf.append (escapePrefix);
			buf.append (ch);
		}

		return buf.toString ();
	}

	public static boolean isPercentage (String text)
	{
		// At least one char must precede '%', so "%" alone is false.
		return (text != null && text.length () >= 2 && text.charAt (text.length () - 1) == '%');
	}

	/**
	 * Convert a String vector to a string.
	 */
	public static String vectorToString (String[] vector)
	{
		StringBuffer text = new StringBuffer ();
		for (int i = 0; i < vector.length; i++)
			text.append (vector[i]);
		return text.toString ();
	}

	/**
	 * Returns a string with the same char duplicated the given number of times.
	 * 
	 * @param ch
	 *            the char to repeat.
	 * @param n
	 *            the number of times to repeat the char.
	 */
	public static String repeatChars (char ch, int n)
	{
		StringBuffer buf = new StringBuffer (n);
		for (int ich = 0; ich < n; ich++)
			buf.append (ch);
		return buf.toString ();
	}

	public static String[] countVector (int n)
	{
		String[] s = new String[n];
		for (int i = 0; i < n; i++)
		{
			// Labels are 1-based. For example, n = 3 gives {"1", "2", "3"}.
			s[i] = Integer.toString (i + 1);
		}
		return s;
	}

	public static String removeChars (String str, String squelchedChars)
	{
		StringBuffer buf = new StringBuffer (str.length ());

		char ch;
		for (int ich = 0; ich < str.length (); ich++)
		{
			ch = str.charAt (ich);

			if (squelchedChars.indexOf (ch) != -1)
				continue;

			buf.append (ch);
		}

		return buf.toString ();
	}

	public static String removeEscapeChars (String str, char escapeChar)
	{
		StringBuffer buf = new StringBuffer (str.length ());

		for (int ich = 0; ich < str.length (); ich++)
		{
			char ch = str.charAt (ich);

			// An escaped escape char is kept once, so "a\\\\b" gives "a\\b". A trailing escape
			// char throws StringIndexOutOfBoundsException.
			if (ch == escapeChar)
				ch = str.charAt (++ich);

			buf.append (ch);
		}

		return buf.toString ();
	}

	public static boolean inStringArray (String str, String[] stringArray)
	{
		boolean ret = false;
		for (String item : stringArray)
		{
			// A null element throws NullPointerException. A null str never matches.
			if (item.equals (str))
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	public static boolean isEntirelyWhitespace (String str)
	{
		// An empty string counts as entirely whitespace.
		for (int ich = 0; ich < str.length (); ich++)
		{
			if (!Character.isWhitespace (str.charAt (ich)))
				return false;
		}
		return true;
	}

	/**
	 * Replace each run of white space with a single space character.
	 */
	public static String reduceWhitespace (String str)
	{
		StringBuffer buf = new StringBuffer (str.length ());
		int ich = 0;

		while (ich < str.length ())
		{
			char ch = str.charAt (ich);
			// A whole run becomes one space, and leading and trailing runs are kept as a single
			// space. For example, "  a \t b " gives " a b ".
			if (Character.isWhitespace (ch))
			{
				while (ich < str.length () && Character.isWhitespace (str.charAt (ich)))
					ich++;
				buf.append (' ');
			}
			else
			{
				buf.append (ch);
				ich++;
			}
		}
		return buf.toString ();
	}

	/**
	 * Scans the text forward while scanning the target. When whitespace is encountered in
	 * both, the whitespace runs are skipped in their respective strings. In otherwords, two
	 * strings, X and Y, are "soft" equal if one can be morphed into the other simply by
	 * adding or removing white space.
	 * 
	 * @param text
	 *            - text to scan
	 * @param ichStart
	 *            - offset to start looking for a match
	 * @param target
	 *            - the pattern to match with in forward direction
	 * @return if the target pattern was found in the text, the index of the end of the text,
	 *         otherwise -1
	 */
	public static int scanSoftForward (String text, int ichStart, String target)
	{
		// Whitespace is skipped only when both sides are at whitespace. Whitespace on one side
		// alone is a mismatch. For example, text "a  b c" and target "a b" return 4, just past
		// "b". An empty target returns ichStart.
		int ichText = ichStart;
		int ichTarget = 0;

		while (ichText < text.length () && ichTarget < target.length ())
		{
			char textChar = text.charAt (ichText);
			char targetChar = target.charAt (ichTarget);
			// if they're both whitespace, skip it and check the next pair
			if (Character.isWhitespace (textChar) && Character.isWhitespace (targetChar))
			{
				while (ichText < text.length () && Character.isWhitespace (text.charAt (ichText)))
					ichText++;
				while (ichTarget < target.length () && Character.isWhitespace (target.charAt (ichTarget)))
					ichTarget++;
			}
			else if (textChar == targetChar)
			{
				ichText++;
				ichTarget++;
			}
			else
			// two non-whitespace characters that are not the same mean the target is not in text.
			{
				ichText = -1;
				break;
			}
		}
		if (ichTarget < target.length ())
			return -1;
		return ichText;
	}

	/**
	 * Scans the text backward while scanning the target. When whitespace is encountered in
	 * both, the whitespace runs are skipped in their respective strings. In otherwords, two
	 * strings, X and Y, are "soft" equal if one can be morphed into the other simply by
	 * adding or removing white space.
	 * 
	 * @param text
	 *            - text to scan
	 * @param ichEnd
	 *            - offset to start looking for a match
	 * @param target
	 *            - the pattern to match with in backward direction
	 * @return if the target pattern was found in the text, the index of the beginning of the
	 *         text, otherwise -1
	 */
	public static int scanSoftBackward (String text, int ichEnd, String target)
	{
		// ichEnd is inclusive, the index of the last char to compare. The result is the first
		// matched index. For example, text "x a  b", ichEnd 5 and target "a b" return 2. An empty
		// target returns ichEnd + 1.
		int ichText = ichEnd;
		int ichTarget = target.length () - 1;
		while (ichText >= 0 && ichTarget >= 0)
		{
			char textChar = text.charAt (ichText);
			char targetChar = target.charAt (ichTarget);
			// if they're both whitespace, skip it and check the next pair
			if (Character.isWhitespace (textChar) && Character.isWhitespace (targetChar))
			{
				while (ichText >= 0 && Character.isWhitespace (text.charAt (ichText)))
					ichText--;
				while (ichTarget >= 0 && Character.isWhitespace (target.charAt (ichTarget)))
					ichTarget--;
			}
			else if (textChar == targetChar)
			{
				ichText--;
				ichTarget--;
			}
			else
			// two non-whitespace characters that are not the same mean the target is not in text.
			{
				return -1;
			}
		}

		if (ichTarget >= 0)
			return -1;
		return ichText + 1;
	}

	public static boolean hasSoftHeaderAndTrailer (String text, String header, String trailer)
	{
		// Trimming is required because the soft scans skip whitespace only where both strings have
		// it, so leading or trailing blanks in the text would fail the match.
		text = text.trim (); // get rid of all the extra whitespace at beginning and end.
		int ichEndHeader = scanSoftForward (text, 0, header);
		int ichStartTrailer = scanSoftBackward (text, text.length() - 1, trailer);
		return (ichEndHeader != -1 && ichStartTrailer != -1);
	}

	public static String stripHeaderAndTrailerSoftly (String text, String header, String trailer)
	{
		String trimmedText = text.trim (); // get rid of all the extra whitespace at beginning and end.
		int ichEndHeader = scanSoftForward (trimmedText, 0, header);
		int ichStartTrailer = scanSoftBackward (trimmedText, trimmedText.length() - 1, trailer);

		try {
			// Relies on substring throwing to detect failure. A -1 from either scan, or a header
			// that ends past where the trailer starts, throws, and the original untrimmed text is
			// returned.
			text = trimmedText.substring (ichEndHeader, ichStartTrailer);
		} catch (Exception e) {
			// no header/trailer found: return the text unchanged
		}
		return text;
	}

	/**
	 * Return everything up to the last slash.
	 */
	public static String getRootPath (String path)
	{
		int ichLastSlash = path.lastIndexOf ('/');
		// With no slash, the whole path is returned. "/a" gives "" and "a/b/" gives "a/b".
		if (ichLastSlash != -1)
			return path.substring (0, ichLastSlash);
		else
			return path;
	}

	/**
	 * Return everything after the last slash.
	 */
	public static String getFileName (String path)
	{
		int ichLastSlash = path.lastIndexOf ('/');
		// A trailing slash gives "".
		if (ichLastSlash != -1)
			return path.substring (ichLastSlash + 1);
		else
			return path;
	}

	/**
	 * Remove all whitespace from the given string.
	 * 
	 * @param str
	 * @return string with all whitespace removed.
	 */
	public static String removeWhitespace (String str)
	{
		StringBuffer buf = new StringBuffer (str.length ());
		for (int ich = 0; ich < str.length (); ich++)
		{
			char ch = str.charAt (ich);
			if (!Character.isWhitespace (ch))
				buf.append (ch);
		}
		return buf.toString ();
	}

	/**
	 * Return the next (forward) non whitespace character.
	 * 
	 * @param str
	 *            the string to search.
	 * @param ichStart
	 *            the index to start searching.
	 * @return the index of the next non-whitespace char, -1 if none was found.
	 */
	public static int nextNonWhitespaceChar (String str, int ichStart)
	{
		char ch;
		int ich = ichStart;
		do
		{
			// ichStart itself is never checked. Pass -1 to start at index 0.
			ich++;
			if (ich >= str.length ())
				return -1;
			ch = str.charAt (ich);
		} while (Character.isWhitespace (ch));
		return ich;
	}

	/**
	 * Return the next (reverse) non whitespace character.
	 * 
	 * @param str
	 *            the string to search.
	 * @param ichStart
	 *            the exclusive index to start searching, "ichStart" itself is not checked.
	 * @return the index of the next non-whitespace char, -1 if none was found.
	 */
	public static int prevNonWhitespaceChar (String str, int ichStart)
	{
		// Pass str.length() to start from the last char.
		for (int ich = ichStart - 1; ich >= 0; ich--)
		{
			char ch = str.charAt (ich);
			if (!Character.isWhitespace (ch))
				return ich;
		}
		return -1;
	}
	
	public static String indent (int level)
	{
		StringBuffer buf = new StringBuffer (level);
		for (int ich = 0; ich < level; ich++)
			buf.append ("\t");
		return buf.toString ();
	}
	
	public static String stripEnding (String fileName, String ending)
	{
		// An empty ending always matches, and the name is returned unchanged.
		if (fileName.endsWith (ending))
			return fileName.substring (0, fileName.length () - ending.length ());
		else
			return fileName;
	}

	public static boolean isEmpty(String input){
		if(input==null || input.equals("")){
			return true;
		}
		return false;
	}
}
