/*
 * Immutable input for looking up standard body indicators: sex, age, height in cm and weight in
 * kg, set once by the constructor and read through getters.
 */
package com.dortano.multicriteriasdk.bean;

/**
 * 查询标准身体指标的参数
 */
public class StandardBodyData {
    /**
     * 性别 1 男 2 女
     */
    private int sex;
    /**
     * 年龄
     */
    private int age;
    /**
     * 身高 cm
     */
    private float height;
    /**
     * 体重 kg
     */
    private float weight;

    /**
     * Values are stored exactly as given with no range check, so a sex other than 1 or 2 is kept
     * as is.
     */
    public StandardBodyData(int sex, int age, float height, float weight) {
        this.sex = sex;
        this.age = age;
        this.height = height;
        this.weight = weight;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public float getHeight() {
        return height;
    }

    public float getWeight() {
        return weight;
    }
}
