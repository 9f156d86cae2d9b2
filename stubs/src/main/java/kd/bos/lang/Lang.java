// Stand-in for the form platform's user languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
