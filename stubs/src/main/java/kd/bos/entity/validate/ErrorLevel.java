// Stand-in for the form platform's level of an operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
