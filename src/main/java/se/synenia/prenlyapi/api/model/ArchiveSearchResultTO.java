/*
 * Carries the archive search response: the total_count the server reports and the list of entries,
 * mapped by Jackson with unknown properties ignored.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchiveSearchResultTO {

    @JsonProperty("total_count")
    private int totalCount;
    @JsonProperty("search_results")
    private List<ArchiveSearchEntryTO> searchResults;

    public List<ArchiveSearchEntryTO> getSearchResults() {
        // Returns an empty list when the array is missing, and a copy otherwise, so the stored
        // list cannot be changed through it.
        if (searchResults == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(searchResults);
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ArchiveSearchResult{");
        sb.append("searchResults=").append(searchResults);
        sb.append(", totalCount=");
        return sb.append(totalCount).append('}').toString();
    }
}
