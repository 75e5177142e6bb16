/*
 * Describes one search hit region: its type, the matched word, and a rectangle given by left, top,
 * width and height as doubles. Jackson fills the annotated private fields after calling the
 * no-argument constructor, and unknown properties are ignored. The six-argument constructor builds
 * instances directly. There are no setters, so values stay fixed after creation.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HitBoxTO {

    @JsonProperty("type")
    private String type;

    @JsonProperty("word")
    private String word;

    @JsonProperty("left")
    private double left;

    @JsonProperty("top")
    private double top;

    @JsonProperty("width")
    private double width;

    @JsonProperty("height")
    private double height;

    public HitBoxTO(String type, String word, double left, double top, double width, double height) {
        this.type = type;
        this.word = word;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Jackson needs this constructor: it creates the object empty and then sets the annotated
     * fields.
     */
    public HitBoxTO() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HitBoxTO hitBoxTO = (HitBoxTO) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the boxed Double hashing used in hashCode.
        return !(Double.compare(hitBoxTO.left, left) != 0 ||
                Double.compare(hitBoxTO.top, top) != 0 ||
                Double.compare(hitBoxTO.width, width) != 0 ||
                Double.compare(hitBoxTO.height, height) != 0 ||
                !Objects.equals(type, hitBoxTO.type) ||
                !Objects.equals(word, hitBoxTO.word));
    }

    public double getHeight() {
        return height;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public String getType() {
        return type;
    }

    public double getWidth() {
        return width;
    }

    public String getWord() {
        return word;
    }

    @Override
    public int hashCode() {
        // Hashes all six fields that equals compares, boxing the doubles.
        return Objects.hash(type, word, left, top, width, height);
    }
}
