// Project copy of scribe 1.3.7's org.scribe.model.Parameter, written from its public API (javap -p); it wins on
// the classpath over scribe's own. It keeps every member scribe's own classes use (the constructor,
// asUrlEncodedPair for ParameterList, and equals/hashCode/compareTo) and adds getKey() and getValue(), which no
// scribe release has.
package org.scribe.model;

import org.scribe.utils.OAuthEncoder;

public class Parameter implements Comparable<Parameter> {

	private final String key;
	private final String value;

	public Parameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String asUrlEncodedPair() {
		return OAuthEncoder.encode(key).concat("=").concat(OAuthEncoder.encode(value));
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		if (other == this) return true;
		if (!(other instanceof Parameter)) return false;

		Parameter otherParam = (Parameter) other;
		return otherParam.key.equals(key) && otherParam.value.equals(value);
	}

	@Override
	public int hashCode() {
		return key.hashCode() + value.hashCode();
	}

	public int compareTo(Parameter parameter) {
		int keyDiff = key.compareTo(parameter.key);

		return keyDiff != 0 ? keyDiff : value.compareTo(parameter.value);
	}
}
