package com.belretec.somfy.model;

/**
 * Object type that MyJsonMarshaller marshals to and from JSON; it carries no members of its own.
 */
public class TestModelObj {
}
