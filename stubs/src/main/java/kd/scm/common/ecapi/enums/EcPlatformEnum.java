/* Replacement of the maker's e-commerce platform enum (kd.scm.common): the platforms a goods source names. */
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_SELF("1"), ECPLATFORM_JD("2");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
