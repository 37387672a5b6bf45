import com.install4j.api.InstallAction;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.ProgressInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class RaidarInstallAction extends InstallAction{

    private boolean canceled;

    public boolean performAction(InstallerWizardContext ctx, ProgressInterface progressInterface) {
        progressInterface.setStatusMessage("Check RAIDar customization option...");

        //check whether to customize RAIDar installation options or not
        try {
		copyFiles(ctx);
        } catch (IOException ioe) {
              //no option
        }
        // Reports progress in five one-second steps, 0 to 80 percent, and stops early once
        // cancel() has been called.
        for (int i = 0; i < 5; i++) {
            if (canceled) {
                return true;
            }
            progressInterface.setPercentCompleted(i * 20);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //nop
            }
        }

        return true;
    }

    public void rollback(InstallerWizardContext ctx, ProgressInterface progressInterface) {
        for (int i = 0; i < 5; i++) {
            progressInterface.setPercentCompleted(i * 20);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //nop
            }
        }
    }

    public void cancel() {
        canceled = true;
    }

    public int getPercentOfTotalInstallation() {
        // This action's share of total installation progress.
        return 40;
    }


  private void copyFiles(InstallerWizardContext ctx)
      throws IOException
    {

	    String path="JIproxyClient.jar";

              String source=ctx.getInstallerFile().getParent();
	    // The Resource folder beside the installer.
	    File sourceDir=new File(source,"Resource");

                if(!sourceDir.isDirectory()){
		  //no option case
		  System.out.print(sourceDir.isDirectory());
		  return;
		}

	    String[] sourceFile=sourceDir.list();
	    File oldJarFile = new File(ctx.getInstallationDirectory(),path);
	    // The temp JAR is made beside the installed one, so the rename at the end stays on one
	    // file system.
	    File newJarFile = new File(ctx.getInstallationDirectory(),path + ".tmp");
	    JarFile oldJar=new JarFile(oldJarFile);
	    System.out.println(path+" opened.");

	    boolean fileCopied=false;
	    try {
		oldJar.getManifest();
		JarOutputStream newJar = new JarOutputStream(new FileOutputStream(newJarFile));
		try {
		    byte[] buf = new byte[1024];
                  try{
		    /**  Copy additional resource files into JAR */
		    for(int i=0;i<sourceFile.length;i++){
		      System.out.println("sourceFile[i]="+sourceFile[i]);
		      FileInputStream is = new FileInputStream(new File(sourceDir,sourceFile[i]));

		      try{
		      // Resource files go first under com/mivavan/jIproxy/; the copy loop below skips old
		      // entries with the same names, so each name is written once and no duplicate-entry
		      // error is raised.
		      newJar.putNextEntry(new JarEntry("com/mivavan/jIproxy/"+sourceFile[i]));
		      int read;
		      while ((read = is.read(buf)) != -1) {
			newJar.write(buf, 0, read);
		      }
		      } finally {
			is.close();
		      }
		    }

		    /**Duplicate Jar */
                Enumeration entries = oldJar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = (JarEntry)entries.nextElement();
                    boolean write=true;

		    /** duplicate JAR file if the entry is not the same files in the resources directory */
	           for(int i=0;i<sourceFile.length;i++){
		     if(entry.getName().equals("com/mivavan/jIproxy/"+sourceFile[i])){
		       write=false;
		     }
		   }
                    if (write) {
			InputStream is = oldJar.getInputStream(entry);
                        // The entry is compressed anew, so its old compressed size no longer holds.
                        entry.setCompressedSize(-1);
                        newJar.putNextEntry(entry);
                        int read;
                        while ((read = is.read(buf)) != -1) {
                            newJar.write(buf, 0, read);
                        }
                    }
                }
		// Set only after every entry is written; on any failure the temp file is deleted and the
		// installed JAR is left as it was.
		fileCopied=true;
	  }  catch (Exception e) {
		    System.out.println(e);
		    // Writes a placeholder entry so closing the stream does not fail on an archive with no
		    // entries; the temp file is then deleted anyway.
		    newJar.putNextEntry(new JarEntry("stub"));
		}
		} finally {
		    newJar.close();
		}
	    }finally {
                oldJar.close();
                if(!fileCopied) {
                    newJarFile.delete();
                }
            }

          if(fileCopied) {
            // The old JAR is removed before the rename; if the rename fails, neither file is at
            // the installed path.
            oldJarFile.delete();
            newJarFile.renameTo(oldJarFile);
	  }



    }
}
