/*
 * Deserializes objects, resolving each class name through the supplied loader without initializing
 * the class, and falls back to the stream's default resolution when that lookup returns null.
 */
package com.talvilin.middleware.struct;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

final class ClassLoaderObjectInputStream extends ObjectInputStream
{
	final ClassLoader loader;

	ClassLoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException
	{
		super(in);
		this.loader = loader;
	}

	@Override
	public Class resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		final Class resolve = Class.forName(desc.getName(), false, loader);
		if(resolve == null) return super.resolveClass(desc);
		return resolve;
	}
}
