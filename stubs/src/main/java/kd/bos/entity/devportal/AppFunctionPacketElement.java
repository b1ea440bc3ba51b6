/* Stand-in for the host platform: one function group of an app (a row of t_meta_bizunit). */
package kd.bos.entity.devportal;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private short seq;
    private LocaleString name;
    private String number;
    private LocaleString description;
    private String leaf;
    private String parentId;
    private String parentName;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public short getSeq() {
        return seq;
    }

    public void setSeq(short seq) {
        this.seq = seq;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getLeaf() {
        return leaf;
    }

    public void setLeaf(String leaf) {
        this.leaf = leaf;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
