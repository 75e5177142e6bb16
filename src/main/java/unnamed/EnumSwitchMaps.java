/*
 * Builds lookup tables that turn FieldType and JavaType ordinals into fixed case numbers starting
 * at 1, so a switch can branch on table[value.ordinal()] however the enum constants are ordered.
 * Each table is sized by values().length, so every ordinal indexes in range, and any ordinal left
 * unassigned reads as 0.
 */
package unnamed;

public abstract class EnumSwitchMaps {

  /**
   * Filled in the static block: DOUBLE maps to 1, FLOAT to 2, and so on up to ENUM at 18.
   */
  public static final int[] ENUM_SWITCH_MAPPING_FIELD_TYPE = new int[FieldType.values().length];
  public static final int[] ENUM_SWITCH_MAPPING_JAVA_TYPE;

  static {
    // Each assignment sits in its own try so that a constant missing from FieldType at run time
    // throws NoSuchFieldError only for that line; the slot stays 0 and the remaining entries and
    // class initialization still complete.
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.DOUBLE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.FLOAT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.INT64.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.UINT64.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.INT32.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.FIXED64.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.FIXED32.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.BOOL.ordinal()] = 8;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.STRING.ordinal()] = 9;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.BYTES.ordinal()] = 10;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.UINT32.ordinal()] = 11;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.SFIXED32.ordinal()] = 12;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.SFIXED64.ordinal()] = 13;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.SINT32.ordinal()] = 14;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.SINT64.ordinal()] = 15;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.GROUP.ordinal()] = 16;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.MESSAGE.ordinal()] = 17;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_FIELD_TYPE[FieldType.ENUM.ordinal()] = 18;
    } catch (NoSuchFieldError e) {
    }
    // Created only after the FieldType table is filled, with the same per-entry pattern, from INT
    // as 1 through MESSAGE as 9.
    ENUM_SWITCH_MAPPING_JAVA_TYPE = new int[JavaType.values().length];
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.INT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.LONG.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.FLOAT.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.DOUBLE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.BOOLEAN.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.STRING.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.BYTE_STRING.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }
    try {
      // Example: a JavaType.ENUM value reads 8 from this table, so a switch on that entry takes
      // case 8.
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.ENUM.ordinal()] = 8;
    } catch (NoSuchFieldError e) {
    }
    try {
      ENUM_SWITCH_MAPPING_JAVA_TYPE[JavaType.MESSAGE.ordinal()] = 9;
    } catch (NoSuchFieldError e) {
    }
  }
}
