package com.minenor;

import com.minenor.strategies.consts.Flavor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * MyApplication on a device the start command describes: the flavor setting from -Dflavor when given, and the
 * app's storage (preferences, databases) kept in the folder -Ddevice.dir between starts, as a phone keeps it.
 */
public class DeviceApplication extends MyApplication {

    @Override
    public void onCreate() {
        String name = System.getProperty("flavor");
        flavor = name == null || name.isEmpty() ? null : Flavor.valueOf(name);
        String device = System.getProperty("device.dir");
        if (device != null && !device.isEmpty()) {
            copy(new File(device).toPath(), getDataDir().toPath());
        }
        super.onCreate();
    }

    /** Writes the app's storage back to the device folder. */
    public void saveStorage() {
        String device = System.getProperty("device.dir");
        if (device != null && !device.isEmpty()) {
            copy(getDataDir().toPath(), new File(device).toPath());
        }
    }

    private static void copy(Path from, Path to) {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
