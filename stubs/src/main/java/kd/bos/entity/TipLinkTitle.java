/* Stand-in for the host platform: one link title of a help tip. */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class TipLinkTitle implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString displayName;
    private String index;

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public void setIndex(String index) { this.index = index; }
}
