package com.wellelor;

/**
 * Callbacks from the annotation view of a body-part image to the screen that maps lesions on it.
 */
interface MappingInterface {

    /**
     * @return a new, not yet saved lesion at the tapped position of a view of the given size
     */
    BodyPartMole createNewLesion(float xPos, float yPos, int width, int height);

    void addToSelectedLesions(BodyPartMole bodyPartMole);

    void removeFromSelectedLesions(BodyPartMole bodyPartMole);

    /**
     * @return true when the tapped lesion is now selected, false when it was deselected
     */
    boolean mappedLesionTapped(BodyPartMole bodyPartMole);

    /**
     * Tells the user that the tapped lesion is already mapped.
     */
    void showErrorMappedLesionSelected();
}
