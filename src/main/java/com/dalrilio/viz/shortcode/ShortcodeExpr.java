/*
 * Parses text mixed with bracketed shortcodes such as "Hi [UDF:x(a)->upper]" into a tree of
 * ShortcodeExpr nodes, then prints it back (toString), evaluates it (eval) or searches it
 * (findCode, findShortcode, contains). parseSubstitutionInternal scans the text, uses
 * isShortcodePrefix to find each "[code:" opening, and splits the bracket body with
 * getShortcodeCode, getShortcodeId, getShortcodeArguments and getFormatStringList, parsing the id
 * and arguments recursively. eval concatenates child results, runs each shortcode through
 * RFObjectFactory with its evaluated id and arguments, and applies its formats in order. Which
 * fields are non-null decides a node's kind, so the predicate methods must be checked in the order
 * eval uses.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shortcode expression gathers everything that can be computed from a shortcode
 * or any combination of literals and shortcodes surrounded by square brackets []
 * These include:
 * 		simple text 
 * 		shortcode with arguments [code: id (arguments)]
 * 		shortcode with formatting [code: id ->format]
 * 		
 */
public class ShortcodeExpr {
	protected static final String TAG = "ShortcodeExpr";
	
	/**
	 * A node is a literal when mLiteral is set and a shortcode when mCode is set; with neither
	 * set, a non-null mBoolOperator makes it boolean and a non-null mArguments makes it an
	 * expression list.
	 */
	public String mLiteral = null;
	public String mCode = null;
	/**
	 * Boolean nodes keep their one or two operands in mArguments, and exprToString prints the
	 * operator in front of a single operand or between two.
	 */
	public String mBoolOperator;
	
	/**
	 * Parsed from the text after the colon; it is a literal node for a plain id, or a tree when
	 * the id was itself a bracketed shortcode.
	 */
	public ShortcodeExpr mIdExpr = null;
	/**
	 * Format names without the "->" prefix, applied left to right by formatValue; null when the
	 * shortcode had none.
	 */
	public String[] mFormat;
	/**
	 * Children of a list, arguments of a shortcode, or operands of a boolean node.
	 */
	public List<ShortcodeExpr> mArguments = null;

	/**
	 * A format name is letters and '_' only, so "->upper2" yields "upper" and a bare "->" yields
	 * an empty name.
	 */
	protected static Pattern sFormattingPattern = Pattern.compile("->[A-Za-z_]*");

	public ShortcodeExpr(String value) {
		mLiteral = value;
	}

	/**
	 * Passing a null code gives an expression-list node, which is how the parser builds the
	 * concatenation of literals and shortcodes.
	 */
	public ShortcodeExpr(String code, ShortcodeExpr idExpr, List<ShortcodeExpr> arguments) {
		mCode = code;
		mIdExpr = idExpr;
		mArguments = arguments;
		mFormat = null;
	}

	public ShortcodeExpr(String code, ShortcodeExpr idExpr, List<ShortcodeExpr> arguments, String[]format) {
		mCode = code;
		mIdExpr = idExpr;
		mArguments = arguments;
		mFormat = format;
	}
	
	// If mIdExpr is a literal, then it contains a source id and we do not need a sandbox or an RFObject
	public String getSourceID(RFObject object, RFSandbox sandbox) throws RFShortcodeException {
		// A bracketed id such as in "[a:[b:c]]" parses to a non-literal tree, so "[b:c]" is
		// evaluated first and its result becomes the id.
		return mIdExpr == null ? null : mIdExpr.isLiteral() ? mIdExpr.mLiteral : mIdExpr.eval(object, sandbox);
	}

	public String getSourceID() {
		// Only literal ids are returned here; an id that needs evaluation yields null, so
		// findShortcode cannot match it.
		return mIdExpr != null && mIdExpr.isLiteral() ? mIdExpr.mLiteral : null;
	}
	public String getShortcodePrefixCode() {
		// Returns the part of the code before any colon
		int colon_index = mCode.indexOf(':');
		// For a code "a:b" this returns "a"; the factory lookup in evalShortcode uses this prefix.
		return colon_index != -1 ? mCode.substring(0, colon_index): mCode;
	}
	public String getCode() {
		return mCode;
	}

	public boolean isShortcode() {
		return mCode != null;
	}

	public boolean isLiteral() {
		return mLiteral != null;
	}

	public boolean isLiteral(String value) {
		return mLiteral != null && mLiteral.equals(value);
	}

	public boolean isExpressionList() {
		return mCode == null && mBoolOperator == null && mArguments != null;
	}

	public boolean isBooleanExpression() {
		return mBoolOperator != null;
	}


	public static String getShortcodeCode(String source) {
		// Only accept letters, digits, '_' and '-'
		int length = source.length();
		StringBuffer buf = new StringBuffer(length);
		// Stops at the first other character, so "UDF: id" yields "UDF"; an empty string results
		// when the body starts with, for example, a colon.
		for (int i = 0; i < length && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_'|| source.charAt(i) == '-'); i++) {
			buf.append(source.charAt(i));
		}
		return buf.toString();
	}

	// Shortcode id returns null if there is no id.
	public static String getShortcodeId(String source) {
		String id = null;
		int colon_index = source.indexOf(':');
		if (colon_index != -1) {
			// The character directly after the colon decides the id form; a space there, as in
			// "UDF: id", leaves the id null.
			if (source.charAt(colon_index+1) == '[') {
				// For shortcodes after the code. They are enclosed in brackets
				int bracket_index = StringUtil.findClosingParen(source, colon_index+1, '[', ']', '\\', '\"');
				// The id keeps its brackets, e.g. "[x:y]", so parsing it again produces a
				// shortcode node.
				id = source.substring(colon_index+1, bracket_index+1);
			} else {
				// Ids without brackets are composed of letters, digits, '_' and '-'.
				StringBuffer buf = new StringBuffer();
				int length = source.length();

				// '-' counts as an id character, so in "UDF:x->f" the id becomes "x-", while
				// "UDF:x(a)" yields "x".
				for (int i = colon_index + 1; i < length; i++) {
					char c = source.charAt(i);
					if (!Character.isLetterOrDigit(c) && c != '_'&& c != '-')
						break;
					buf.append(c);
				}
				if (buf.length() != 0)
					id = buf.toString();
			}
		}
		return id;
	}

	public static String[] getFormatStringList(String source, int begin_index) {
		Matcher matcher = sFormattingPattern.matcher(source);
		// The first pass only counts matches so the array can be sized; the second pass fills it.
		// begin_index is not used.
		int format_count = 0;
		while (matcher.find()) {
			format_count++;
		}

		String [] formatList = new String[format_count];

		matcher = sFormattingPattern.matcher(source);

		format_count = 0;
		while (matcher.find()) {
			String formatString = matcher.group();
			// remove the ->
			formatList[format_count++] = formatString.substring(2);
		}

		// Returning null rather than an empty array lets toString and formatValue skip formatting
		// with a simple null check.
		if (format_count == 0)
			formatList = null;

		return formatList;
	}

	public String formatValue(String value_string) {
		if (value_string != null) {
			try {
				// Each format receives the output of the previous one, so ["upper","trim"] means
				// trim(upper(value)).
				if (mFormat != null) {
					for (int i = 0; i < mFormat.length; i++) {
						value_string = RFFormat.formatString(value_string, mFormat[i]);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "formatValue expression = " + toString() + " exception " + ex.getMessage());
			}
		}

		return value_string;
	}

	public static String getShortcodeArguments(String source) {
		String arguments = null;

		int paren_index = StringUtil.searchCharIgnoreQuotes(source, '(', 0);
		if (paren_index != -1) {
			int closing_index = StringUtil.findClosingParen(source, paren_index, '(', ')', '\\', '\"');
			// Requires at least one character between the parentheses, so "()" gives null and the
			// shortcode is treated as having no arguments.
			if (closing_index >= paren_index+2) {
				// The arguments may be quoted; if so, strip the quotes.
				char c = source.charAt(StringUtil.nextNonWhitespaceChar(source, paren_index));
				// When the first non-blank character after '(' is a quote, the substring starts
				// one past that quote and ends at the position prevNonWhitespaceChar reports
				// before ')', removing both quotes.
				if (c == '\'' || c == '\"') {
					int first_quote = StringUtil.nextNonWhitespaceChar(source, paren_index);
					int last_quote = StringUtil.prevNonWhitespaceChar(source, closing_index);
					arguments = source.substring(first_quote+1, last_quote);
				} else {
					arguments = source.substring(paren_index+1, closing_index);
				}
			}
		} 
		return arguments;
	}

	public boolean findCode(String code) {
		boolean found = false;
		// Matches either the bare code or "code:id" with a literal id; the id expression itself is
		// not searched, only the arguments.
		if (isShortcode() && (getCode().equals(code) || code.equals(getCode() + ":" + getSourceID()))) {
			found = true;
		} else if (mArguments != null) {
			Iterator<ShortcodeExpr> it = mArguments.iterator();
			while (it.hasNext()) {
				ShortcodeExpr expr = it.next();
				if (expr.findCode(code)) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	public static List<ShortcodeExpr> parseSubstitutionArguments(String source) {
		List<ShortcodeExpr> arguments;

		ShortcodeExpr argument = parseSubstitutionInternal(source);
		// A list node is flattened into its children, so "a[b:c]" gives two arguments while a
		// single literal or shortcode is wrapped in a one-element list.
		if (!argument.isLiteral() && !argument.isShortcode() && !argument.isBooleanExpression()) {
			// The expression is just a list of expressions, so return that.
			arguments = argument.mArguments;
		} else {
			// The expression is single, either a literal or a shortcode, so return this.
			arguments = new ArrayList<ShortcodeExpr>(1);
			arguments.add(argument);
		}
		return arguments;
	}

	public static boolean isShortcodePrefix(String body, int index)  {
		boolean prefix = false;

		// Examples: "[UDF:abc]" and "[a:1]" are prefixes; "[1:x]" and "[a1:x]" are not, because a
		// digit ends the scan unless an id letter was already seen after the colon.
		if (body.charAt(index) == '[') {
			index++;
			boolean has_colon = false; 
			boolean has_code = false;
			boolean has_id = false;

			while (index < body.length()) {
				char c = body.charAt(index);

				if (c == ':') {
					has_colon = true;
				} else if (Character.isLetter(c) || body.charAt(index) == '_'|| body.charAt(index) == '-') {
					if (has_colon) {
						has_id = true;
					} else {
						has_code = true;
					}
				} else if (!has_id || !Character.isDigit(c)) {
					// allow for digits in the shortcode id.
					break;
				}
				index++;
			}
			// Only a colon and at least one code letter are needed; the id may be empty, as in
			// "[a:]".
			prefix = has_colon && has_code;
		}

		return prefix;
	}

	public static ShortcodeExpr parseSubstitution(String expression_string) throws RFShortcodeException {
		try {
			// Runtime exceptions from malformed input, such as an index out of range when a body
			// ends with a colon, are logged and rethrown as RFShortcodeException.
			return parseSubstitutionInternal(expression_string);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			throw new RFShortcodeException("while parsing " + expression_string + " " + ex.getMessage());
		}
	}

	public static ShortcodeExpr parseCondition(String expression_string) throws RFShortcodeException {
		ShortcodeExpr expression = parseSubstitution(expression_string);
		List<ShortcodeExpr> argument_list = new ArrayList<ShortcodeExpr>(1);
		argument_list.add(expression);
		// Wraps the whole condition in an "eval" shortcode without an id, so evaluation passes the
		// condition's evaluated text as the argument string to that shortcode.
		ShortcodeExpr eval_expression = new ShortcodeExpr("eval", null, argument_list);
		return eval_expression;
	}

	public static ShortcodeExpr parseSubstitutionInternal(String expression_string) {
		List<ShortcodeExpr> arguments = new ArrayList<ShortcodeExpr>();

		int begin_index = 0;

		for (int i = 0; i < expression_string.length(); i++) {
			// A backslash escapes the next character, so "\[a:b]" is not treated as a shortcode.
			if (expression_string.charAt(i) == '\\') {
				i++;
				continue;
			}
			// Check from this index whether we encounter "[code:".
			// Parse the code and any data contained therein.
			// We have the following structure: [CODE:..]
			if (isShortcodePrefix(expression_string, i))  {
				// Text between the previous shortcode (or the start) and this '[' becomes a
				// literal node; empty gaps between adjacent shortcodes add nothing.
				if (i > 0) {
					String literal = expression_string.substring(begin_index, i);
					if (literal.length() > 0) {
						ShortcodeExpr normal_expr = new ShortcodeExpr(literal);
						arguments.add(normal_expr);
					}
				}
				// closing_index is the matching ']', and the body excludes both brackets; for
				// "[UDF:x(a)->upper]" the body is "UDF:x(a)->upper".
				int closing_index = StringUtil.findClosingParen(expression_string, i, '[', ']', '\\', '\"');
				String shortcode_string = expression_string.substring(i+1, closing_index);

				// Shortcode_string now contains something like UDF: id ... -> formatting ... (args), where the source and arguments
				// form an expression list.

				// Find any code, if it is a shortcode.
				String code = getShortcodeCode(shortcode_string);

				// Get id. Null if there is none.
				String id = getShortcodeId(shortcode_string);
				ShortcodeExpr idExpr = null;

				if (id != null) {
					// The id is parsed like any expression, so a plain id "x" becomes a literal
					// node.
					idExpr = parseSubstitutionInternal(id);
				}

				// Get the arguments
				String args = getShortcodeArguments(shortcode_string);
				String format_and_args = shortcode_string;
				if (args != null) {
					// The argument text is removed before format names are collected, so "->"
					// inside arguments does not become a format of this shortcode; the example
					// body becomes "UDF:x()->upper", giving ["upper"].
					format_and_args = shortcode_string.replace(args, "");
				}

				String[] format_string_list = getFormatStringList(format_and_args, closing_index+1);
				List<ShortcodeExpr> args_expression = null;

				if (args != null)
					args_expression = parseSubstitutionArguments(args);

				ShortcodeExpr expression = new ShortcodeExpr(code, idExpr, args_expression, format_string_list);
				arguments.add(expression);
				// begin_index points just past ']'; i is set one lower because the loop increment
				// brings it back to that position.
				i = closing_index + 1;
				begin_index = i;
				i = begin_index  - 1;
			}
		}

		ShortcodeExpr expression;

		// With no shortcodes the result is a single literal node; otherwise the trailing text is
		// appended as the last list element.
		if (begin_index < expression_string.length()) {
			String literal = expression_string.substring(begin_index, expression_string.length());
			ShortcodeExpr normal_expr = new ShortcodeExpr(literal);
			if (arguments == null || arguments.isEmpty()) {
				expression = normal_expr;
			} else {
				// If we have shortcode parts, we need an expression list for the substition and need to add the literal
				// as another argument
				arguments.add(normal_expr);
				expression = new ShortcodeExpr(null, null, arguments);
			}
		} else {
			// Reached for empty input or text ending with a shortcode, so even a lone shortcode is
			// returned inside a list node.
			expression = new ShortcodeExpr(null, null, arguments);
		}

		return expression;
	}


	@Override
	public String toString() {
		// Formats are appended after exprToString has closed the bracket, e.g.
		// "[UDF:x('a')]->upper", and empty format names are skipped.
		String expr_string = exprToString();

		// Build a formatting string.
		if (mFormat != null) {
			for (int i = 0; i < mFormat.length; i++) {
				if (mFormat[i].contentEquals("")) continue;
				expr_string += "->" + mFormat[i];
			}
		} 

		return expr_string;
	}

	// toString adds the format list to the result of exprToString.
	public String exprToString() {
		String return_string;

		if (isShortcode()) {
			// Build the substitution string.
			StringBuffer buf = new StringBuffer();
			buf.append("[" + mCode + ":");
			if (mIdExpr != null)
				buf.append(mIdExpr.exprToString());

			if (mArguments != null) {
				// Arguments are always printed inside "('...')" and joined with no separator,
				// whether or not they were quoted in the source.
				buf.append("('");
				Iterator<ShortcodeExpr> it = mArguments.iterator();
				while (it.hasNext()) {
					ShortcodeExpr argument = it.next();
					buf.append(argument.toString());
				}
				buf.append("')");
			}
			buf.append("]");
			return_string = buf.toString();
		} else if (isExpressionList()) {
			// Construct a list of expressions
			StringBuffer buf = new StringBuffer();
			Iterator<ShortcodeExpr> it = mArguments.iterator();
			while (it.hasNext()) {
				ShortcodeExpr expression = it.next();
				buf.append(expression.toString());
			}
			return_string = buf.toString();
		} else if (isLiteral()) {
			return_string = mLiteral;
		} else if (isBooleanExpression()) {
			StringBuffer buf = new StringBuffer();
			// One operand prints as operator then operand; otherwise only the first two operands
			// are printed around the operator.
			if (mArguments.size() == 1) {
				buf.append(mBoolOperator);
				ShortcodeExpr expression = mArguments.get(0);
				buf.append(expression.toString());
			} else {
				ShortcodeExpr expression = mArguments.get(0);
				buf.append(expression.toString());
				buf.append(mBoolOperator);
				expression = mArguments.get(1);
				buf.append(expression.toString());
			} 
			return_string = buf.toString();
		} else {
			return_string = "";
		}
		return return_string;
	}

	public String evalShortcode(String arguments, RFObject rfObject, RFSandbox sandbox) throws RFShortcodeException {
		String code = getShortcodePrefixCode();
		// The factory is looked up by the part of the code before any colon; the id may be null
		// when the shortcode had none.
		RFShortcode shortcode = RFObjectFactory.createShortcode(code);
		String id = getSourceID(rfObject, sandbox);
		return shortcode.execute(id, arguments, rfObject, sandbox);
	}

	public String evalArgumentList(RFObject rfObject, RFSandbox sandbox) throws RFShortcodeException {
		String return_string = null;

		if (mArguments != null) {
			StringBuffer buf = new StringBuffer();
			Iterator<ShortcodeExpr> it = mArguments.iterator();
			while (it.hasNext()) {
				ShortcodeExpr argument = it.next();
				String arguments = argument.eval(rfObject, sandbox);
				// A null result from any child makes the whole list null rather than a partial
				// concatenation.
				if (arguments == null)
					return null;
				buf.append(arguments);
			}
			return_string = buf.toString();
		} 
		return return_string;
	}

	public String eval(RFObject rfObject, RFSandbox sandbox) throws RFShortcodeException {
		String return_string;
		if (isShortcode()) {
			// Evaluate all arguments
			String arguments = null;
			if (mArguments != null) {
				arguments = evalArgumentList(rfObject, sandbox);
				// A null argument string aborts before the shortcode runs, so formats are also
				// skipped and null propagates upward.
				if (arguments  == null)
					return null;
			}
			String return_value = evalShortcode(arguments, rfObject, sandbox);
			// formatValue passes a null result through unchanged.
			return_string = formatValue(return_value);
		} else if (isExpressionList()) {
			return_string = evalArgumentList(rfObject, sandbox);
		} else if (isLiteral()) {
			return_string = mLiteral;
		} else {
			// Boolean nodes and nodes with no content evaluate to an empty string here.
			return_string = "";
		}
		return return_string;
	}

	public boolean findShortcode(String code, String id) {
		boolean found = false;
		// Compares the prefix code and requires a literal id equal to the one given; arguments are
		// searched only when this node does not match.
		if (isShortcode() && getShortcodePrefixCode().equals(code) && getSourceID() != null && getSourceID().equals(id)) {
			found = true;
		} else if (mArguments != null) {
			Iterator<ShortcodeExpr> it = mArguments.iterator();
			while (it.hasNext()) {
				ShortcodeExpr argument = it.next();
				if (argument.findShortcode(code, id)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public boolean contains(String id) {
		if (isLiteral()) {
			// Only literal nodes can match; a shortcode's own id expression is not examined, only
			// its arguments.
			return mLiteral.equals(id);
		} else if (isShortcode()) {
			if (mArguments == null) {
				return false;
			} else {
				List<ShortcodeExpr> id_list = new ArrayList<ShortcodeExpr>(mArguments.size());
				Iterator<ShortcodeExpr> it = mArguments.iterator();
				while (it.hasNext()) {
					ShortcodeExpr argument = it.next();
					if (argument.contains(id)) {
						return true;
					}
				}
			}
		} else if (isBooleanExpression()) {
			// Checks the first operand, then the second only when a binary operator has one.
			List<ShortcodeExpr> id_list = new ArrayList<ShortcodeExpr>(mArguments.size());
			if (mArguments.get(0).contains(id)) {
				return true;
			}	
			id_list = new ArrayList<ShortcodeExpr>(mArguments.size());
			if (mArguments.size() > 1 && mArguments.get(1).contains(id)) {
				return true;
			}	
		} else {
			// Expression lists match when any child contains the id.
			List<ShortcodeExpr> id_list = new ArrayList<ShortcodeExpr>(mArguments.size());
			Iterator<ShortcodeExpr> it = mArguments.iterator();
			while (it.hasNext()) {
				ShortcodeExpr argument = it.next();
				if (argument.contains(id)) {
					return true;
				}
			}
		}
		return false;
	}
}
