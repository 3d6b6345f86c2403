package com.veldevel.ocp.ha.maz.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An availability zone of the server; its name is the IDC name obproxy servers in it start with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpAzone {

    public String name;
}
