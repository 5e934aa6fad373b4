/*
 * getName returns the lowercase "ruler", unlike the enum's own name(), which gives RULER.
 */
package com.dortano.multicriteriasdk.enumtype;

/**
 * 检测项目
 */
public enum ProjectType {
    /**
     * 卷尺
     */
    RULER("ruler");

    private final String name;

    ProjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
