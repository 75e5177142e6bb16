/*
 * Holds five immutable fields from an installation response, and any of them may be null. equals,
 * hashCode and toString each cover all five fields, so two responses with identical fields behave
 * as the same map key.
 */
package unnamed;

public final class InstallationResponse {
    public final String uri;
    public final String fid;
    public final String refreshToken;
    public final AuthTokenResult authToken;
    public final ResponseStatus responseCode;

    /**
     * Stores the values as given, with no validation; every field accepts null.
     */
    public InstallationResponse(String str, String str2, String str3, AuthTokenResult authTokenResult, ResponseStatus responseStatus) {
        this.uri = str;
        this.fid = str2;
        this.refreshToken = str3;
        this.authToken = authTokenResult;
        this.responseCode = responseStatus;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InstallationResponse)) {
            return false;
        }
        InstallationResponse other = (InstallationResponse) obj;
        String str = this.uri;
        // Fields are compared in declaration order, and the first mismatch returns false. A null
        // field equals only a null field; a non-null field uses its own equals.
        if (str != null ? str.equals(other.uri) : other.uri == null) {
            String str2 = this.fid;
            if (str2 != null ? str2.equals(other.fid) : other.fid == null) {
                String str3 = this.refreshToken;
                if (str3 != null ? str3.equals(other.refreshToken) : other.refreshToken == null) {
                    AuthTokenResult token = this.authToken;
                    if (token != null ? token.equals(other.authToken) : other.authToken == null) {
                        ResponseStatus status = this.responseCode;
                        if (status == null) {
                            if (other.responseCode == null) {
                                return true;
                            }
                        } else if (status.equals(other.responseCode)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        String str = this.uri;
        // Mixes in each field's hash, or 0 for null, by multiplying the running value by 1000003
        // and xoring in the next field. For example, with only uri set, the running value starts
        // as uri.hashCode() xor 1000003.
        int hashCode = (str == null ? 0 : str.hashCode()) ^ 1000003;
        String str2 = this.fid;
        int hashCode2 = (hashCode * 1000003) ^ (str2 == null ? 0 : str2.hashCode());
        String str3 = this.refreshToken;
        int hashCode3 = (hashCode2 * 1000003) ^ (str3 == null ? 0 : str3.hashCode());
        AuthTokenResult token = this.authToken;
        int hashCode4 = (hashCode3 * 1000003) ^ (token == null ? 0 : token.hashCode());
        ResponseStatus status = this.responseCode;
        // The last field is xored in without a further multiply; equal objects still get equal
        // hashes.
        return hashCode4 ^ (status != null ? status.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Null fields print as the text null.
        return "InstallationResponse{uri=" + this.uri + ", fid=" + this.fid + ", refreshToken=" + this.refreshToken + ", authToken=" + this.authToken + ", responseCode=" + this.responseCode + "}";
    }
}
