package spot;

/**
 * Socket message carrying one inserted or updated spot.
 */
public class SpotMessage {
    public SportFileItem spot;
}
