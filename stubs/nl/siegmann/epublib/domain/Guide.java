// Stand-in for epublib's Guide (epublib is not served by any registry): the OPF guide references.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class Guide {

	private List<GuideReference> references = new ArrayList<GuideReference>();

	public void addReference(GuideReference reference) {
		references.add(reference);
	}

	public List<GuideReference> getGuideReferencesByType(String type) {
		List<GuideReference> result = new ArrayList<GuideReference>();
		for (GuideReference reference : references) {
			if (reference.getType().equalsIgnoreCase(type)) {
				result.add(reference);
			}
		}
		return result;
	}
}
