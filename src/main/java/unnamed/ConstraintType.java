/*
 * Five constraint kinds; their declaration order fixes each ordinal value.
 */
package unnamed;

public enum ConstraintType {
    UNRESTRICTED,
    CONSTANT,
    SLACK,
    ERROR,
    UNKNOWN
}
