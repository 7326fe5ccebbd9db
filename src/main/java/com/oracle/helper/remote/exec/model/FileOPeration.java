/*
 * A FILEEXIST operation on one remote path; the tests see it end as EXISTS, NOTEXISTS or FAILED.
 */
package com.oracle.helper.remote.exec.model;

public class FileOPeration extends OPeration
{
  private static final long serialVersionUID = 1L;
  private final String fileLoc;

  public FileOPeration(String fileLoc)
  {
    super(OPerationType.FILEEXIST);
    this.fileLoc = fileLoc;
  }

  public String getFileLoc()
  {
    return fileLoc;
  }
}
