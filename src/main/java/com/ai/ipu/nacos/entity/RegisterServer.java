/*
 * Adds a cluster name to Server; its getter returns "DEFAULT" whenever the stored name is empty by
 * StringUtil, so callers always receive a name.
 */
package com.ai.ipu.nacos.entity;

import com.ai.ipu.basic.string.StringUtil;

public class RegisterServer extends Server {

    /**
     * 集群名称
     */
    private String clusterName;

    public String getClusterName() {
        return StringUtil.isEmpty(this.clusterName) ? "DEFAULT": this.clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

}
