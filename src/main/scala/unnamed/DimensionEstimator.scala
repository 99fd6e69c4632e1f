package unnamed

/** The vector size of the catalog's embedding models, for when the configuration names none. */
object DimensionEstimator:
  private val DefaultDimension = 768

  def estimate(model: String): Int =
    val name = model.toLowerCase
    if name.contains("mxbai-embed-large") then 1024
    else if name.contains("all-minilm") then 384
    else if name.contains("qwen3-vl-embedding-2b") then 2048
    else DefaultDimension
