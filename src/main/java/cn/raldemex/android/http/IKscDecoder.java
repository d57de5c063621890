/*
 * Contract for a cloneable decoder: compressed bytes are pushed in with fillData and decoded bytes
 * pulled out with readDecodeData.
 */
package cn.raldemex.android.http;

import java.util.zip.DataFormatException;

public interface IKscDecoder extends Cloneable
{
	void init();

	boolean canEnd();

	int needFill();

	void fillData( byte[] buf, int off, int len );

	int readDecodeData( byte[] buf, int off, int len ) throws DataFormatException;

	void skip( long n );

	void end();

	IKscDecoder clone();

	boolean supportRepeat();
}
