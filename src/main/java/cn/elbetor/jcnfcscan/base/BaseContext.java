/*
 * Static temperature limits, set when the class loads; each Fahrenheit value equals its Celsius
 * partner (60 °C = 140 °F, −25 °C = −13 °F).
 */
package cn.elbetor.jcnfcscan.base;

public class BaseContext {

    public static Integer tempUpperLimitF;
    public static Integer tempLowerLimitF;
    public static Integer tempUpperLimitC;
    public static Integer tempLowerLimitC;

    static {

        tempUpperLimitF = 140;
        tempLowerLimitF = -13;
        tempUpperLimitC = 60;
        tempLowerLimitC = -25;

    }
}
