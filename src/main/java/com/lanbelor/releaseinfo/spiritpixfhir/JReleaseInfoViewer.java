package com.lanbelor.releaseinfo.spiritpixfhir;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the release information of a class: the value of each of its public no-arg getters.
 */
public class JReleaseInfoViewer {

  private final Class<?> releaseInfo;

  public JReleaseInfoViewer(Class<?> releaseInfo) {
    this.releaseInfo = releaseInfo;
  }

  /**
   * Prints "Name: value" for each getter (its name without "get"), sorted by name.
   */
  public void showText() throws ReflectiveOperationException {
    for (Map.Entry<String, Object> entry : entries().entrySet()) {
      System.out.println(entry.getKey() + ": " + entry.getValue());
    }
  }

  /**
   * Shows the same in a window of its own.
   */
  public void showInfo() throws ReflectiveOperationException {
    Object[][] rows = entries().entrySet().stream().map(e -> new Object[] { e.getKey(), e.getValue() }).toArray(Object[][]::new);
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(releaseInfo.getSimpleName());
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.add(new JScrollPane(new JTable(rows, new Object[] { "Name", "Value" })));
      frame.pack();
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }

  private Map<String, Object> entries() throws ReflectiveOperationException {
    Object info = releaseInfo.getDeclaredConstructor().newInstance();
    Map<String, Object> entries = new TreeMap<>();
    for (Method method : releaseInfo.getMethods()) {
      String name = method.getName();
      if (name.startsWith("get") && name.length() > 3 && method.getParameterCount() == 0
          && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
        entries.put(name.substring(3), method.invoke(info));
      }
    }
    return entries;
  }
}
