package unnamed;

/** Tworzy wpisy modulow z wierszy Konfig. */
public class ModuleSettingFactory {
	public static ModuleSetting create(String name, String value, String group, boolean flag) {
		return new ModuleSetting(name, value, group);
	}
}
