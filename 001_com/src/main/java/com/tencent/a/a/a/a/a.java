/*
 * Two static file helpers. cK makes a directory, first recursing on a missing parent so that
 * levels are created from the top down, and returns the File for the path. g reads a whole text
 * file into a list of its lines, each one trimmed.
 */
package com.tencent.a.a.a.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class a {

  // creates the directory and any missing parents
  static File cK(String path) {

    File dir = new File(path);
    if (!dir.exists()) {
      File parent = dir.getParentFile();
      if (!parent.exists()) {
        cK(parent.getAbsolutePath());
      }
      dir.mkdir();
    }

    return dir;
  }

  // reads all lines of the file, trimmed
  static List g(File file) throws IOException {

    FileReader fileReader = new FileReader(file);
    BufferedReader bufferedReader = new BufferedReader(fileReader);

    List lines = new ArrayList();
    String line;
    while ((line = bufferedReader.readLine()) != null) {
      lines.add(line.trim());
    }

    fileReader.close();
    bufferedReader.close();

    return lines;
  }
}
