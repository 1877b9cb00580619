/*
 * Empty value type with no fields or methods.
 */
package com.belretec.somfy.behavior.proto.commands;

public class DateTimeVO {
}
