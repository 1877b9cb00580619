/*
 * Holds an error code byte alongside a WrtsiInfo value in public fields.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.model.WrtsiInfo;

public class WrtsiInfoVO {
    public byte errCode;
    public WrtsiInfo wi;
}
