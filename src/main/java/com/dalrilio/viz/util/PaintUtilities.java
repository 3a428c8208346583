package com.dalrilio.viz.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;

public class PaintUtilities
{
	protected final static String TAG = "PaintUtilities";

	public static int numLinesAndIndices (Paint paint, String str, float formatWidth, String tokenDelimiter, float charWidth[], int[] lineLengths, float[] lineWidths, int maxLines)
	{
		if (str == null)
			return 0;
		
		// First collect the width of each character.
		paint.getTextWidths (str, charWidth);

		int nLines = 0;

		float lineWidth = 0;
		int ichStartLine = 0;
		
		int ich = 0;
		int cch = str.length ();
		while (nLines < maxLines && ich < cch)
		{
			boolean fNewline = false; // if I encounter a line delimiter I want to force a new line.

			// 2. collect words
			while (ich < cch)
			{
				int cchWord = 0;
				float wordWidth = 0;
				boolean fWordFinished = false; // sign that I've found a delimiter that ends the word.
				
				while (ich + cchWord < cch)
				{
					char ch = str.charAt (ich + cchWord);
					if (ch == '\n')
					{
						cchWord++;
						fWordFinished = true;
						fNewline = true;
						break;
					}
					else if (lineWidth + wordWidth + charWidth[ich + cchWord] <= formatWidth)
					{
						wordWidth += charWidth[ich + cchWord];
						cchWord++;
						if (tokenDelimiter.indexOf (ch) != -1)
						{
							fWordFinished = true;
							break; // break since finished word because of delimiter
						}
					}
					else // word didn't fit in line, now what ...
					{
						break; // don't add any part of this word
					}
				}

				// 2.5 check to see if we added anything on. if not, we're done
				if (cchWord + lineWidth == 0 && !fNewline)
				{
					return nLines;
				}

				// 3. if word didn't add all the way to the end, try next line, otherwise add word to line
				if (ich + cchWord == cch)
				{
					// end of string so I consider this the end of the word
					fWordFinished = true;
				}

				if (lineWidth + wordWidth <= formatWidth && fWordFinished && !fNewline)
				{
					// complete word fits, add it and collect another word
					ich += cchWord;
					lineWidth += wordWidth;
					continue;
				}

				// The condition lineWidth==0 just handles the case that the first
				// word is too long for the current line (out of desperation).
				if (lineWidth == 0 || fNewline)
				{
					ich += cchWord;
					lineWidth += wordWidth;
				}
				break;
			}
			if (lineLengths != null)
			{
				lineLengths[nLines] = ich - ichStartLine;
				lineWidths[nLines] = lineWidth;
			}
			
			lineWidth = 0;
			nLines++;
			ichStartLine = ich;
		}

		return nLines;
	}
	
	public static void drawSingleLineText (View v, int gravity, Canvas canvas, Paint paint, String captionString, float textWidth)
	{
		float x = v.getPaddingLeft();
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float y = v.getPaddingTop() - fontMetrics.ascent;
		float fontHeight = paint.getFontSpacing ();
		if ( (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
		{
			y = v.getPaddingTop() - fontMetrics.ascent;
		}
		else if ( (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
		{
			y = v.getHeight() - v.getPaddingBottom() - fontHeight - fontMetrics.ascent;
		}
		else if ( (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
		{
			int boxHeight = v.getHeight() - (v.getPaddingTop() + v.getPaddingBottom());
			y = (boxHeight - fontHeight)/2 + v.getPaddingTop() - fontMetrics.ascent;
		}
		
		if ( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
		{
			canvas.drawText (captionString, x, y, paint);
		}
		else if ( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
		{
			float centerView = v.getPaddingLeft() + (v.getWidth() - (v.getPaddingLeft() + v.getPaddingRight()))/2;
			float centerText = centerView - textWidth/2;
			canvas.drawText (captionString, centerText, y, paint);
		}
		else if ( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
		{
			float endPoint = v.getWidth() - v.getPaddingRight() - textWidth;
			canvas.drawText (captionString, endPoint, y, paint);
		}
	}	
	
	public static boolean drawWrappedText (View v, int gravity, Canvas canvas, Paint paint, String captionString, float textWidth, float[] charWidth, int maxLines)
	{
		int nLines = PaintUtilities.numLinesAndIndices (paint, captionString, textWidth, " \t\n", charWidth, null, null, 10000);
		int[] lineLengths = new int[nLines];
		float[] lineWidths = new float[nLines];
		numLinesAndIndices (paint, captionString, textWidth, " \t\n", charWidth, lineLengths, lineWidths, nLines);

		if (maxLines != -1 && nLines > maxLines)
			nLines = maxLines;
		
		float x = v.getPaddingLeft() ;
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float y = v.getPaddingTop() - fontMetrics.ascent;
		float fontHeight = paint.getFontSpacing();
		if ( (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
		{
			y = v.getPaddingTop() - fontMetrics.ascent;
		}
		else if ( (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
		{
			y = v.getHeight() - v.getPaddingBottom() - nLines*fontHeight - fontMetrics.ascent;
		}
		else if ( (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
		{
			int boxHeight = v.getHeight() - (v.getPaddingTop() + v.getPaddingBottom());
			float textHeight = nLines * fontHeight;
			y = (boxHeight - textHeight)/2 + v.getPaddingTop() - fontMetrics.ascent;
		}

		int iChar = 0;
		for (int iLine = 0; iLine < nLines; iLine++)
		{
			String str = captionString.substring (iChar, iChar + lineLengths[iLine]);
			
			/* get rid of newline */
			str = StringUtil.removeChars (str, "\n\r");

			if ( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
			{
				canvas.drawText (str, x, y, paint);
			}
			else if ( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
			{
				float centerView = v.getPaddingLeft() + (v.getWidth() - (v.getPaddingLeft() + v.getPaddingRight()))/2;
				float centerText = centerView - lineWidths[iLine]/2;
				canvas.drawText (str, centerText, y, paint);
			}
			else if ( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
			{
				float endPoint = v.getWidth() - v.getPaddingRight() - lineWidths[iLine];
				canvas.drawText (str, endPoint, y, paint);
			}
			iChar += lineLengths[iLine];
			y += fontHeight;
		}
		
		// false if the base y after the last line is below the view's content bottom,
		// i.e. the text didn't fit.
		return  (y < v.getHeight() - v.getPaddingBottom());
	}

	
}
