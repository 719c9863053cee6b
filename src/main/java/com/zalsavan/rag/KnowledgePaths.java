package com.zalsavan.rag;

import com.zalsavan.annotations.ClassConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Resolve knowledge paths against ZALSAVAN's class-relative root to an absolute,
 * normalized path.
 */
public final class KnowledgePaths {

    private KnowledgePaths() {}

    /** Resolve an absolute path, or one relative to the current ZALSAVAN root. */
    public static Path resolve(String path) {
        // With no configured base directory, the path resolves against the process working
        // directory.
        return resolve(path, ClassConfig.baseDirectory().orElse(null));
    }

    /** Resolve using an explicit base; a null base uses the process directory. */
    public static Path resolve(String path, Path base) {
        var given = Paths.get(Objects.requireNonNull(path, "path"));
        // An absolute path ignores the base. Normalizing removes "." and ".." but does not follow
        // links, for example base /r with "../k" gives /k.
        var located = !given.isAbsolute() && base != null
                ? base.resolve(given)
                : given;
        return located.toAbsolutePath().normalize();
    }
}
