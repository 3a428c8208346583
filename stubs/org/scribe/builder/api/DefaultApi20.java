// Project copy of scribe 1.3.7's org.scribe.builder.api.DefaultApi20, written from its public API (javap -p); it
// wins on the classpath over scribe's own. It keeps every member scribe's own classes use (getAccessTokenExtractor,
// getAccessTokenVerb, getAccessTokenEndpoint, getAuthorizationUrl, createService) and adds
// addQueryParameter(String, String), which no scribe release has: the parameters added go into the query string
// of the access-token request, next to the ones scribe's OAuth20ServiceImpl sends.
package org.scribe.builder.api;

import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.TokenExtractor20Impl;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DefaultApi20 implements Api {

	private final Map<String, String> mQueryParameters = new LinkedHashMap<String, String>();

	public AccessTokenExtractor getAccessTokenExtractor() {
		return new TokenExtractor20Impl();
	}

	public Verb getAccessTokenVerb() {
		return Verb.GET;
	}

	public abstract String getAccessTokenEndpoint();

	public abstract String getAuthorizationUrl(OAuthConfig config);

	protected void addQueryParameter(String key, String value) {
		mQueryParameters.put(key, value);
	}

	// scribe's OAuth20ServiceImpl, whose access-token request also carries the added query parameters
	public OAuthService createService(final OAuthConfig config) {
		return new OAuth20ServiceImpl(this, config) {
			@Override
			public Token getAccessToken(Token requestToken, Verifier verifier) {
				OAuthRequest request = new OAuthRequest(getAccessTokenVerb(), getAccessTokenEndpoint());
				request.addQuerystringParameter(OAuthConstants.CLIENT_ID, config.getApiKey());
				request.addQuerystringParameter(OAuthConstants.CLIENT_SECRET, config.getApiSecret());
				request.addQuerystringParameter(OAuthConstants.CODE, verifier.getValue());
				request.addQuerystringParameter(OAuthConstants.REDIRECT_URI, config.getCallback());
				if (config.hasScope()) {
					request.addQuerystringParameter(OAuthConstants.SCOPE, config.getScope());
				}
				for (Map.Entry<String, String> parameter : mQueryParameters.entrySet()) {
					request.addQuerystringParameter(parameter.getKey(), parameter.getValue());
				}
				Response response = request.send();
				return getAccessTokenExtractor().extract(response.getBody());
			}
		};
	}
}
