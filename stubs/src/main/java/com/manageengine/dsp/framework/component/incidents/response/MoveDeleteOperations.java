/* Host stand-in: minimal replacement for the host's file move/delete helper; not the module's code. */
package com.manageengine.dsp.framework.component.incidents.response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class MoveDeleteOperations
{
    /** Deletes the file or the directory with everything under it; a missing path is left alone. */
    public static void deleteFullDirectory(File directory) throws IOException
    {
        if (directory == null || !directory.exists())
        {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory.toPath()))
        {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
            {
                Files.delete(path);
            }
        }
    }
}
