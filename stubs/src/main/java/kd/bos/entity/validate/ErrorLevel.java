/** Stand-in for the platform API (kd.bos): how serious an operation message is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError
}
