package com.zalvono.cache.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.zalvono.cache.Cache;
import com.zalvono.cache.CacheFactory;
import com.zalvono.cache.CacheNotifier;
import com.zalvono.cache.CacheRegistry;
import com.zalvono.cache.atomic.AtomicCache;
import com.zalvono.cache.guice.CacheModule;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * An example caller: a cache named {@code file} holds the {@code key=value} lines of the file named
 * by the first argument, reloaded every second; the other arguments are keys to print.
 */
public class CacheExample {

  public static void main(String[] args) throws IOException, InterruptedException {
    // args[0] must name the file. Without it this throws ArrayIndexOutOfBoundsException.
    Injector injector = Guice.createInjector(new FileCacheModule(Path.of(args[0])));
    CacheRegistry registry = injector.getInstance(CacheRegistry.class);
    Cache<String, String> cache = registry.get("file");
    print(cache, args);
    // An edit to the file in these seconds shows through the scheduled reload.
    Thread.sleep(3000);
    // A manual reload on the main thread, which also restarts the interval.
    injector.getInstance(CacheNotifier.class).reload("file");
    print(cache, args);
    // Closing the registry closes the cache and ends its "file-cache" reload thread.
    registry.close();
  }

  private static void print(Cache<String, String> cache, String[] args) {
    // Starts at 1 because args[0] is the file, not a key.
    for (int i = 1; i < args.length; i++) {
      // A key not in the file prints as null.
      System.out.println(args[i] + "=" + cache.get(args[i]));
    }
  }

  /**
   * Binds the one factory of this example.
   */
  static class FileCacheModule extends CacheModule {
    private final Path file;

    FileCacheModule(Path file) {
      this.file = file;
    }

    @Override
    protected void bindCacheFactory() {
      // Each call builds a new cache. CacheModuleTest shows the factory is called once per
      // injector.
      CacheFactory factory = () -> Map.of("file", new AtomicCache.Builder<String, String>()
          .withLoader(() -> load(file))
          .withListener(cache -> System.out.println("loaded " + cache.getAllKeys().size() + " entries from " + file))
          .preLoadCache(true)
          .withReloadInterval(1, TimeUnit.SECONDS)
          .withThreadName("file-cache")
          .build());
      Multibinder.newSetBinder(binder(), CacheFactory.class).addBinding().toInstance(factory);
    }
  }

  private static Map<String, String> load(Path file) {
    Properties properties = new Properties();
    // A read failure becomes UncheckedIOException. From a scheduled reload this keeps the last
    // contents that loaded.
    try (Reader reader = Files.newBufferedReader(file)) {
      properties.load(reader);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> entries = new HashMap<>();
    // Copied into a plain map because the loader's result is a Map<String, String>.
    properties.stringPropertyNames().forEach(key -> entries.put(key, properties.getProperty(key)));
    return entries;
  }
}
