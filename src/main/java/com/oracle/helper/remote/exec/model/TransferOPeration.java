package com.oracle.helper.remote.exec.model;

/** COPY fetches the remote src into the local dest; TRANSFER puts the local dest at the remote src. */
public class TransferOPeration extends OPeration
{
  private static final long serialVersionUID = 1L;
  private final String src;
  private final String dest;

  public TransferOPeration(OPerationType type, String src, String dest)
  {
    super(type);
    this.src = src;
    this.dest = dest;
  }

  public String getSrc()
  {
    return src;
  }

  public String getDest()
  {
    return dest;
  }
}
