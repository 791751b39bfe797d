// Stand-in for the platform's kd.bos.entity.validate.ErrorLevel.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
