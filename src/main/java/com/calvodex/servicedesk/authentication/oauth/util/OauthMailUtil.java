package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import microsoft.exchange.webservices.data.core.ExchangeService;

/**
 * The access tokens of the OAuth credentials that mail servers sign in with.
 */
public class OauthMailUtil {

    private static final OauthMailUtil INSTANCE = new OauthMailUtil();

    public static OauthMailUtil getInstance() {
        return INSTANCE;
    }

    /** The stored access token of the credential, which serves incoming and outgoing mail over JavaMail and EWS alike. */
    public String getAccessTokenValue(Long credentialId, boolean isIncoming, String mailType) throws Exception {
        Object token = DBUtilities.getInstance().getResultObject("OAuthCredential", new Criteria(Column.getColumn("OAuthCredential", "CREDENTIALID"), credentialId, QueryConstants.EQUAL), "ACCESSTOKEN");
        if (token == null) {
            throw new Exception("No access token is stored for the OAuth credential " + credentialId);
        }
        return token.toString();
    }

    /** Puts the credential's access token on the EWS service's requests as a Bearer header. */
    public void setHeader(ExchangeService service, Long credentialId, boolean isIncoming, String mailType) throws Exception {
        service.getHttpHeaders().put("Authorization", "Bearer " + getAccessTokenValue(credentialId, isIncoming, mailType));
    }
}
