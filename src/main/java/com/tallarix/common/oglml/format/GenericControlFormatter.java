package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.connection.util.HierarchyHashMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parses and applies style strings ("&lt;bg#ff0000;t:fg#panelfg;style:accent&gt;") with a palette
 * of named colours and named styles, both inherited from the parent formatter.
 *
 * @param <T> the widget type
 */
public abstract class GenericControlFormatter<T> {

	private static final Map<String, IAttributeDescriptor> DESCRIPTORS = new LinkedHashMap<>();

	static {
		known("bg#", "Background", IAttributeDescriptor.CLASS_COLOR, "Colors");
		known("fg#", "Foreground", IAttributeDescriptor.CLASS_COLOR, "Colors");
		known("bdr#", "Border Color", IAttributeDescriptor.CLASS_COLOR, "Border");
		known("bdr:", "Border Type", "com.tallarix.misc.options:etched;none", "Border");
		known("size:", "Font Size", "com.tallarix.misc.options:small;large", null);
		known("txt-align:", "Text Alignment", "com.tallarix.misc.direction", null);
		known("style:", "Pre-defined Style", IAttributeDescriptor.CLASS_STRING, null);
	}

	private static void known(String key, String name, String styleClass, String shared) {
		DESCRIPTORS.put(key, new SimpleAttributeDescriptor(key, name, null, styleClass, shared));
	}

	private final HierarchyHashMap<String, Color> palette;
	private final HierarchyHashMap<String, String> styles;
	private Map<String, String[]> cache = new ConcurrentHashMap<>();
	private final GenericControlFormatter<T> parent;
	private volatile long styleVersion;
	private volatile long cachedVersion;

	protected GenericControlFormatter(GenericControlFormatter<T> parent) {
		this.parent = parent;
		palette = new HierarchyHashMap<>(parent == null ? null : parent.palette);
		styles = new HierarchyHashMap<>(parent == null ? null : parent.styles);
	}

	/** @return every style key (with its trailing '#' or ':') mapped to its describer */
	public Map<String, IAttributeDescriptorProvider> getKnownFormatters() {
		Map<String, IAttributeDescriptorProvider> m = new LinkedHashMap<>();
		for (String key : DESCRIPTORS.keySet()) {
			m.put(key, DESCRIPTORS::get);
		}
		return m;
	}

	/** @return the commands of "&lt;cmd;cmd&gt;" in order, or null when format is not of that form */
	public String[] getFormatCommands(String format) {
		String f = format == null ? "" : format.trim();
		if (f.length() < 2 || !f.startsWith("<") || !f.endsWith(">")) {
			return null;
		}
		return Arrays.stream(f.substring(1, f.length() - 1).split(";")).map(String::trim).filter(c -> !c.isEmpty()).toArray(String[]::new);
	}

	/** Applies the style string to the control. */
	public abstract void formatControl(String format, T control);

	/** @return the colour of "#RRGGBB", "#RRGGBBAA" or "#paletteName", or null */
	public Color parseColor(String value) {
		if (value == null) {
			return null;
		}
		String v = value.startsWith("#") ? value.substring(1) : value;
		Color c = palette.get(v);
		if (c != null || (v.length() != 6 && v.length() != 8)) {
			return c;
		}
		try {
			int rgb = (int) Long.parseLong(v, 16);
			return v.length() == 6 ? new Color(rgb) : new Color((rgb >>> 8) | (rgb << 24), true);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return the named colours visible to this formatter, chained to the parent's */
	public Map<String, Color> getColorPaletteDefinedColors() {
		return palette;
	}

	public void defineColor(String name, Color color) {
		palette.put(name, color);
	}

	public void defineStyle(String id, String style) {
		styles.put(id, style);
		styleVersion++;
		if (cache != null) {
			cache.clear();
		}
	}

	/** Sets the cache of resolved style strings; null releases it and turns caching off. */
	public void setCache(Map<String, String[]> cache) {
		this.cache = cache;
	}

	/** @return the commands of format with "style:id" references replaced by their definitions */
	protected String[] resolve(String format) {
		Map<String, String[]> c = cache;
		long v = styleVersions();
		if (c != null && v != cachedVersion) {
			c.clear();
			cachedVersion = v;
		}
		String[] r = c == null || format == null ? null : c.get(format);
		if (r == null) {
			r = expand(format, 0);
			if (c != null && r != null) {
				c.put(format, r);
			}
		}
		return r;
	}

	private long styleVersions() {
		long v = 0;
		for (GenericControlFormatter<T> f = this; f != null; f = f.parent) {
			v += f.styleVersion;
		}
		return v;
	}

	private String[] expand(String format, int depth) {
		String[] cmds = getFormatCommands(format);
		if (cmds == null) {
			return null;
		}
		List<String> out = new ArrayList<>();
		for (String cmd : cmds) {
			String prefix = cmd.startsWith("t:") || cmd.startsWith("f:") ? cmd.substring(0, 2) : "";
			String body = cmd.substring(prefix.length());
			if (!body.startsWith("style:")) {
				out.add(cmd);
				continue;
			}
			String def = styles.get(body.substring(6));
			if (def != null && depth < 8) {
				for (String sub : expand("<" + def + ">", depth + 1)) {
					out.add(sub.startsWith("t:") || sub.startsWith("f:") ? sub : prefix + sub);
				}
			}
		}
		return out.toArray(new String[0]);
	}
}
