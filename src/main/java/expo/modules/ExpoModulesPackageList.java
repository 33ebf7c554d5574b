package expo.modules;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.ModulesProvider;
import expo.modules.kotlin.modules.Module;

/** The Expo modules of this app, as Expo's autolinking lists them; ExpoModulesPackage loads it by name. */
public class ExpoModulesPackageList implements ModulesProvider {
  private static class LazyHolder {
    static final List<Class<? extends Module>> modulesList = Arrays.<Class<? extends Module>>asList(
        expo.modules.splashscreen.SplashScreenModule.class,
        expo.modules.zerostage.ZeroActionBarModule.class,
        expo.modules.zerostage.ZeroBackdropModule.class,
        expo.modules.zerostage.ZeroAvPanelModule.class,
        expo.modules.zerostage.ZeroFocusScopeModule.class,
        expo.modules.zerostage.ZeroHeroModule.class,
        expo.modules.zerostage.ZeroLyricsModule.class,
        expo.modules.zerostage.ZeroStageModule.class,
        expo.modules.zerostage.ZeroSubtitleModule.class,
        expo.modules.zerostage.ZeroTvButtonModule.class,
        expo.modules.zerostage.ZeroTvSeekbarModule.class
    );
  }

  public static List<Package> getPackageList() {
    return Collections.emptyList();
  }

  @Override
  public List<Class<? extends Module>> getModulesList() {
    return LazyHolder.modulesList;
  }
}
