// Stand-in for the agent: weaves each @Weaving class of the plug-in jar into the host's class of that name as it loads.
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements ClassFileTransformer, Opcodes {
	private final Map<String, byte[]> weavings = new HashMap<>();

	public static void premain(String pluginJar, Instrumentation inst) throws Exception {
		JarFile jar = new JarFile(pluginJar);
		inst.appendToSystemClassLoaderSearch(jar);
		Agent agent = new Agent();
		for (JarEntry entry : Collections.list(jar.entries())) {
			if (entry.getName().endsWith(".class")) {
				byte[] bytes = jar.getInputStream(entry).readAllBytes();
				ClassNode cn = read(bytes);
				if (cn.invisibleAnnotations != null && cn.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))) {
					agent.weavings.put(cn.name, bytes);
				}
			}
		}
		inst.addTransformer(agent);
	}

	static ClassNode read(byte[] bytes) {
		ClassNode cn = new ClassNode();
		new ClassReader(bytes).accept(cn, 0);
		return cn;
	}

	static MethodNode find(ClassNode cn, String name, String desc) {
		return cn.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst().orElse(null);
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		byte[] weaving = weavings.get(name);
		if (weaving == null) {
			return null;
		}
		try {
			return weave(read(bytes), read(weaving));
		} catch (Throwable t) {
			Logger.println("weaving " + name, t);
			return null;
		}
	}

	static byte[] weave(ClassNode host, ClassNode plugin) {
		for (FieldNode f : plugin.fields) {
			if (host.fields.stream().noneMatch(g -> g.name.equals(f.name))) {
				host.fields.add(f);
			}
		}
		for (MethodNode m : plugin.methods) {
			if ((m.access & ACC_ABSTRACT) != 0 || m.name.equals("<init>")) {
				continue;
			}
			MethodNode origin = find(host, m.name, m.desc);
			if (m.name.equals("<clinit>") && origin != null) {
				// the plug-in's static initializer runs first, without its return
				for (AbstractInsnNode i : m.instructions.toArray()) {
					if (i.getOpcode() == RETURN) {
						m.instructions.remove(i);
					}
				}
				origin.instructions.insert(m.instructions);
				continue;
			}
			if (origin != null) {
				origin.name += "$origin";
				origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
				boolean isStatic = (origin.access & ACC_STATIC) != 0;
				for (AbstractInsnNode i : m.instructions.toArray()) {
					if (i instanceof MethodInsnNode && ((MethodInsnNode) i).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
						InsnList call = new InsnList();
						int slot = 0;
						if (!isStatic) {
							call.add(new VarInsnNode(ALOAD, slot++));
						}
						for (Type t : Type.getArgumentTypes(m.desc)) {
							call.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
							slot += t.getSize();
						}
						call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, host.name, origin.name, m.desc));
						if (Type.getReturnType(m.desc) == Type.VOID_TYPE) {
							call.add(new InsnNode(ACONST_NULL));
						}
						m.instructions.insert(i, call);
						m.instructions.remove(i);
					}
				}
			}
			host.methods.add(m);
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		host.accept(cw);
		return cw.toByteArray();
	}
}
