/*
 * Holds one archive search hit as Jackson maps it from the search response. It carries text
 * fields, nested issue, section, replica, article, title and media objects, and a list of hit
 * boxes. Unknown JSON properties are skipped, and Jackson fills the annotated fields directly
 * since there are no setters. The getters return the stored references, except getHitBoxes, which
 * returns a copy.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchiveSearchEntryTO {

    @JsonProperty("description")
    private String description;
    @JsonProperty("excerpt")
    private String excerpt;
    @JsonProperty("headline")
    private String headline;
    @JsonProperty("type")
    private String type;
    @JsonProperty("issue")
    private SearchIssueTO issue;
    @JsonProperty("section")
    private SearchSectionTO section;
    @JsonProperty("replica")
    private SearchReplicaTO replica;
    @JsonProperty("article")
    private SearchArticleTO article;
    @JsonProperty("title")
    private SearchTitleTO title;
    @JsonProperty("media")
    private MediaTO media;
    @JsonProperty("hit_boxes")
    private List<HitBoxTO> hitBoxes;

    public SearchArticleTO getArticle() {
        return article;
    }

    public String getDescription() {
        return description;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getHeadline() {
        return headline;
    }

    public List<HitBoxTO> getHitBoxes() {
        // Never returns null: a missing hit_boxes array gives an empty list, and otherwise a new
        // list is returned, so callers cannot change the stored one.
        if (hitBoxes == null) {
            return new ArrayList<HitBoxTO>();
        }
        return new ArrayList<>(hitBoxes);
    }

    public SearchIssueTO getIssue() {
        return issue;
    }

    public MediaTO getMedia() {
        return media;
    }

    public SearchReplicaTO getReplica() {
        return replica;
    }

    public SearchSectionTO getSection() {
        return section;
    }

    public SearchTitleTO getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ArchiveSearchEntryTO{");
        sb.append("description='").append(description).append('\'');
        sb.append(", excerpt='").append(excerpt).append('\'');
        sb.append(", headline='").append(headline).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", issue=").append(issue);
        sb.append(", section=").append(section);
        sb.append(", replica=").append(replica);
        sb.append(", article=").append(article);
        sb.append(", title=").append(title);
        sb.append(", media=").append(media);
        sb.append(", hitBoxes=");
        // Prints hitBoxes as stored, so a missing array shows as null even though getHitBoxes
        // would return an empty list.
        return sb.append(hitBoxes).append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArchiveSearchEntryTO that = (ArchiveSearchEntryTO) o;
        // True only when every compared pair matches. Replica and media are not compared, so
        // entries that differ only there are equal. hitBoxes is compared element by element
        // through HitBoxTO.equals, and order matters.
        return !(!Objects.equals(description, that.description)
                || !Objects.equals(excerpt, that.excerpt)
                || !Objects.equals(headline, that.headline)
                || !Objects.equals(hitBoxes, that.hitBoxes)
                || !Objects.equals(type, that.type)
                || !Objects.equals(issue, that.issue)
                || !Objects.equals(title, that.title)
                || !Objects.equals(article, that.article)
                || !Objects.equals(section, that.section));
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares; title, replica and media are left out.
        // Equal entries therefore always hash alike.
        return Objects.hash(description, excerpt, headline, type, issue, hitBoxes, section, article);
    }
}
