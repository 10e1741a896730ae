/*
 * Runs the data binding layout processor over src/main/res at build time, writing processed
 * layouts, layout info files and generated Java sources under the folder given as the first
 * argument. Layout info is written only after processResources has parsed the layouts.
 */
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;

/** Build step (pom.xml): the data binding layout processor, before aapt and javac; args[0] is the output folder. */
public class DataBindingLayouts {
    public static void main(String[] args) throws Exception {
        File generated = new File(args[0]);
        JavaFileWriter writer = new JavaFileWriter() {
            @Override
            public void writeToFile(String canonicalName, String contents) {
                // Maps a dotted class name to a path under java/ in the output folder, e.g.
                // com.a.B becomes java/com/a/B.java.
                writeToFile(new File(generated, "java/" + canonicalName.replace('.', '/') + ".java"), contents);
            }
        };
        LayoutXmlProcessor processor = new LayoutXmlProcessor("com.obrevia.applauncher", writer, file -> file);
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, new File("src/main/res"), new File(generated, "res")));
        processor.writeLayoutInfoFiles(new File(generated, "layout-info"));
        processor.writeEmptyInfoClass();
    }
}
