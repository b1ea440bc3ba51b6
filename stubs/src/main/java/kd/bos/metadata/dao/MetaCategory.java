/* Stand-in for the host platform: the kinds of design metadata a form has (its layout and its entity). */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
