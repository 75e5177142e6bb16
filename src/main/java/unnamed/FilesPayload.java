/*
 * Value object pairing a files list with a nullable orgId. Equality, hashing and toString all use
 * both fields.
 */
package unnamed;

import java.util.List;

public final class FilesPayload extends PayloadBase {

    public final List files;

    public final String orgId;

    public FilesPayload(List files, String orgId) {
        this.files = files;
        this.orgId = orgId;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = true;
        if (o == this) {
            return result;
        } else if (o instanceof PayloadBase) {
            PayloadBase other = (PayloadBase) o;
            List otherFiles = ((FilesPayload) other).files;
            List thisFiles = this.files;
            // Uses List.equals, so the two lists must hold equal elements in the same order.
            boolean filesEquals = thisFiles.equals(otherFiles);

            if (filesEquals) {
                String thisOrgId = this.orgId;
                String otherOrgId = ((FilesPayload) other).orgId;
                // A null orgId equals only another null orgId.
                boolean orgIdEquals = thisOrgId == null
                    ? otherOrgId == null
                    : thisOrgId.equals(otherOrgId);
                if (orgIdEquals) {
                    return result;
                }
            }

            return false;
        }
        return false;

    }

    @Override
    public final int hashCode() {
        // For an empty list (hash 1) and a null orgId: (1000003 ^ 1) * 1000003 overflows int to
        // -722379962, which is XORed with 0 and returned.
        int hash = 1000003;
        hash ^= files.hashCode();
        hash *= 1000003;
        String orgId = this.orgId;
        int orgHash = 0;
        if (orgId != null) {
            orgHash = orgId.hashCode();
        }
        return hash ^ orgHash;
    }

    @Override
    public final String toString() {
        return StringConcat.finish(new StringBuilder("FilesPayload{files=").append(files).append(", orgId="), orgId, "}");
    }
}
