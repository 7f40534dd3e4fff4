package de.priritor.emsc;

public interface SearchStatus {
	void SearchStatus_text_detail(String text);
}
