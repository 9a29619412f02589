package com.melsaro.diagnostics.probe;

/** Represents a "probe" -- an entry in the registrar's probe list. */

public class ProbeId
{
  /** Constructor:  define the probe's name.
    * @param id      the unique name of this probe
    * @param groupName a name specific to this group of probes
                     e.g. SysTimer
    * @param systemGroupName the group of probes to which this belongs. This is
    *                        constant within computer (NT machine) and used to
    *                        group together various services that belong to a
    *                        single system -- e.g. a servlet engine and a database.
    */
  public ProbeId(String id, String groupName, String systemGroupName, byte type) {
    this.id = id; 
    this.groupName = groupName;
    this.systemGroupName = systemGroupName;
    this.type = type;
  }

  /**
   * The copy keeps the group names and type and changes only the id, so it counts as a different
   * probe.
   */
  public ProbeId copy(String id) {
    return new ProbeId(id, groupName, systemGroupName, type);
  }

  /**
   * The OID is the only mutable field. Null is rejected, so a null from getOID means no OID has
   * been set yet. Both accessors are synchronized so a value set on one thread is seen on another.
   */
  public synchronized void setOID(String oid) {
    if (null == oid) {
      throw new NullPointerException("Never set a probe's OID to null!");
    }
    OID = oid;
  }

  public synchronized String getOID() {
    return OID;
  }

  public String key() {
    return id;
  }

  /**
   * Hashing and equality use only the id, so two probes with the same id but different groups or
   * type are equal.
   */
  public int hashCode() {
    return id.hashCode();
  }

  public boolean equals(Object o) {
    if (!(o instanceof ProbeId)) {
      return false;
    }

    ProbeId other = (ProbeId)o;
    if (!other.id.equals(this.id)) {
      return false;
    }

    return true;
  }

  public final String id;
  public final String groupName;
  public final String systemGroupName;
  public final byte type;

  private String OID;
}
