package de.priritor.ems;

public interface CoDec {
	void setTXDisguiser(Disguiser txd);
	Disguiser getTXDisguiser();
	void setRXDisguiser(Disguiser rxd);
	Disguiser getRXDisguiser();
	void clearRX();
	void clearTX();
	boolean badState();
	int Server_encode(byte[] buffer, Frame frame);
	int Client_encode(byte[] buffer, Frame frame);
	Frame Client_decode(byte[] buffer);
	Frame Client_decode(byte[] buffer, int nbytes);
	Frame Server_decode(byte[] buffer);
	Frame Server_decode(byte[] buffer, int nbytes);
}
